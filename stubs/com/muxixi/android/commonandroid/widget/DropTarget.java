// Stands in for the muxixi common library's DropTarget: marks a view a drag can be dropped on.
package com.muxixi.android.commonandroid.widget;

public interface DropTarget {
}
