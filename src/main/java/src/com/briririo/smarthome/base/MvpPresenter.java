package com.briririo.smarthome.base;

/**
 * <br/>Description: all the presenter must implement this interface
 */

public interface MvpPresenter<T extends MvpView> {

    /**
     * detach view from presenter
     */
    void detachView();

    /**
     * bind view to presenter
     */
    void attachView(T view);
}
