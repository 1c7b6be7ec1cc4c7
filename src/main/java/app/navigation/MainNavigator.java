package app.navigation;

/**
 * Implemented by the activity that hosts the incidence list.
 */
public interface MainNavigator {

    void navigateToNewIncidence();

    void setTitle(CharSequence title);
}
