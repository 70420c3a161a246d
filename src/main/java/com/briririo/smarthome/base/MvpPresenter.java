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
    default void attachView(T view) {
        bindView(view);
    }

    /**
     * The same, under the name some presenters and screens use; a presenter implements one of the
     * two.
     */
    default void bindView(T view) {
        attachView(view);
    }
}
