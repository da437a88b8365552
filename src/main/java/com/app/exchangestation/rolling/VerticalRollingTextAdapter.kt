/*
 * Supplies a rolling view with an item count and item text, and leaves the text of each item to
 * subclasses through text(). A null or empty list counts as zero items, while getText expects a
 * non-null list and an index in range.
 */
package com.app.exchangestation.rolling

abstract class VerticalRollingTextAdapter<T> {

    private var data: List<T>? = mutableListOf()

    protected abstract fun text(item: T): CharSequence

    open fun getItemCount(): Int {
        return if (data.isNullOrEmpty()) 0 else data!!.size
    }

    fun getText(index: Int): CharSequence {
        return text(data!![index])
    }

    constructor() {}

    constructor(data: List<T>?) {
        this.data = data
    }

    open fun setData(data: List<T>?) {
        this.data = data
    }

    open fun isEmpty(): Boolean {
        return data.isNullOrEmpty()
    }
}
