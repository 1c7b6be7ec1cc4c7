/*
 * Form result handed to ResultErrorCallback together with an error.
 */
package app.form;

public class FormResult {
}
