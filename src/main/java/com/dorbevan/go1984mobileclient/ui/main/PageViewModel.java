package com.dorbevan.go1984mobileclient.ui.main;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds the page number and server host of one camera page.
 */
public class PageViewModel extends ViewModel {

    /**
     * Both values stay null until set; setValue must be called on the main thread.
     */
    private final MutableLiveData<Integer> mIndex = new MutableLiveData<>();
    private final MutableLiveData<String> mServer = new MutableLiveData<>();

    public void setIndex(int index) {
        mIndex.setValue(index);
    }

    public void setServer(String server) {
        mServer.setValue(server);
    }
}
