// Replacement for XSnow's event marker (com.vise.xsnow.event.IEvent): the type of the app's bus events.
package com.vise.xsnow.event;

public interface IEvent {
}
