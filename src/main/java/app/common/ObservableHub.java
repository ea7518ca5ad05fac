/*
 * Process-wide Observable: getInstance lazily creates the one instance, and notifyChanged passes
 * an object to the update method of every registered observer.
 */
package app.common;

import java.util.Observable;

public class ObservableHub extends Observable {

    private static ObservableHub instance = null;

    private ObservableHub() {
    }

    public static ObservableHub getInstance() {

        if (instance == null) {
            instance = new ObservableHub();
        }
        return instance;
    }

    public void notifyChanged(Object object) {
        synchronized (this) {
            // notifyObservers does nothing unless the changed flag is set, and it clears the flag
            // after notifying.
            setChanged();
            notifyObservers(object);
        }
    }

}
