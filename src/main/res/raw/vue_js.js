/* Offline stand-in for the Vue script that HTML snippets ask for with its offline placeholder:
   new Vue({el: '#id', data: {...}}) fills each {{ name }} in that element with data.name. */
function Vue(options) {
  var el = document.querySelector(options.el);
  var data = options.data || {};
  if (typeof data === 'function') data = data();
  if (el) {
    el.innerHTML = el.innerHTML.replace(/\{\{\s*([\w.]+)\s*\}\}/g, function (m, name) {
      return name in data ? data[name] : '';
    });
  }
  this.$el = el;
  this.$data = data;
}
