package app.incidence;

import android.app.Activity;

import f5.c_2;
import f5.d_2;
import f5.e_2;

import r3.g_2;

public abstract class AppStarter {

    /**
     * Wires the storage and API singletons to this activity before anything else, since both read
     * their static context later.
     */
    public static void initialize(Activity activity, UserSession session, g_2 callback) {
        IncidenceApi.getInstance().init(activity.getApplicationContext(), session);
        IncidenceStorage.getInstance().setContext(activity);
        // Only configures d_2 once per process; a second call skips building options.
        if (!d_2.g().i()) {
            c_2 options = new c_2.b_2()
                    .x(true)
                    .C(k0.b_2.b)
                    .y(new j5.b_2(300))
                    .u(true)
                    .v(true)
                    .t();
            e_2 config = new e_2.b_2(activity)
                    .u(options)
                    .t();
            d_2.g().h(config);
        }
        new p5.a_2.a_3()
                .b(activity)
                .c(0)
                .d(activity.getPackageName())
                .e(true)
                .a();
        // Server defaults load only when a callback is given, because the response handler reports
        // through it.
        if (callback != null) {
            IncidenceApi.getInstance().loadDefaults(callback);
        }
    }
}
