package app.callback;

import app.form.ActionResult;
import app.form.FormSession;

/**
 * Handles an action result; FinishActionCallback always finishes the session regardless of result.
 */
public interface ActionCallback {
    void handle(ActionResult result, FormSession session);

    class FinishActionCallback implements ActionCallback {
        @Override
        public void handle(ActionResult result, FormSession session) {
            session.finish();
        }
    }
}
