package com.briririo.smarthome.base;

/**
 * <br/>Description: all the view should implement this interface
 */

public interface MvpView<T>{
}
