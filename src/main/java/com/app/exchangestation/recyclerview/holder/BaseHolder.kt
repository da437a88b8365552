package com.app.exchangestation.recyclerview.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class BaseHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
