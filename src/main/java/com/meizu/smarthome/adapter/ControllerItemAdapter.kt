/*
 * Shows a list of ControllerOtaBean entries in a RecyclerView, one row per entry, each row
 * inflated from item_common with only its title set to the product name. Callers pass the whole
 * list to setData, which swaps it in and redraws every row, and getItem lets callers read back the
 * entry at a position.
 */
package com.meizu.smarthome.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meizu.smarthome.R
import com.meizu.smarthome.bean.ControllerOtaBean

class ControllerItemAdapter(ctx: Context) : RecyclerView.Adapter<ControllerItemAdapter.Holder>() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(ctx)
    private var data: List<ControllerOtaBean> = mutableListOf()

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 until getItemCount().
     */
    fun getItem(position: Int) = data[position]

    override fun getItemCount() = data.size

    @SuppressLint("NotifyDataSetChanged")
    fun setData(data: List<ControllerOtaBean>?) {
        // Null and empty input both become a fresh empty list, so getItemCount returns 0 instead
        // of failing.
        if (!data.isNullOrEmpty()) {
            this.data = data
        } else {
            this.data = mutableListOf()
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = data[position]
        holder.title.text = bean.productName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = layoutInflater.inflate(R.layout.item_common, parent, false)
        return Holder(view)
    }


    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.title)
    }
}
