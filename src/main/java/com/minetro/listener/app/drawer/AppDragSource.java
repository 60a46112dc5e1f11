/*
 * Contract for draggable views: drag permission, controller and drop result callback.
 */
package com.minetro.listener.app.drawer;

import android.view.View;

public interface AppDragSource {

    public boolean allowDrag();

    void setDragController(DragControl dragger);

    void onDropCompleted(View target, boolean success);
}
