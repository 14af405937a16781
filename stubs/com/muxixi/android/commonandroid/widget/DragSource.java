// Stands in for the muxixi common library's DragSource: marks a view a drag can start from.
package com.muxixi.android.commonandroid.widget;

public interface DragSource {
}
