package com.telvinex.gfpb;

import java.util.Observable;

/**
 * The one message bus of the app: the floating button and the menu page observe it, and
 * updateValue hands a DataMessage to every observer.
 */
public class ObservableObject extends Observable {
    private static final ObservableObject instance = new ObservableObject();

    public static ObservableObject getInstance() {
        return instance;
    }

    public void updateValue(Object data) {
        // notifyObservers does nothing unless the changed flag is set. It clears the flag and
        // calls the observers on the caller's thread.
        synchronized (this) {
            setChanged();
        }
        notifyObservers(data);
    }
}
