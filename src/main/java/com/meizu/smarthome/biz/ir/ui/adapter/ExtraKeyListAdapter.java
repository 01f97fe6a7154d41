/*
 * Shows a list of remote keys as cards, each labeled with the key's trimmed name or, when that is
 * blank, with a description looked up by its type code. When an IrAirState is held, each card's
 * stroke color shows whether that state reports the key's function as on: the themed color for on,
 * a fixed color literal otherwise. setData replaces the key list and the state together, while
 * onUpdateButtonState swaps only the state; both end in a full rebind.
 */
package com.meizu.smarthome.biz.ir.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.meizu.smarthome.R;
import com.meizu.smarthome.biz.ir.bean.IrAirState;
import com.meizu.smarthome.biz.ir.bean.RemoteKey;
import com.meizu.smarthome.ir.IrRemoteKeyResource;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ExtraKeyListAdapter extends MzRecyclerView.Adapter<ExtraKeyListAdapter.Holder> {
    private Context mContext;
    /**
     * setData replaces this list rather than copying it; it starts empty, so getItemCount is 0
     * before any data arrives.
     */
    private List<RemoteKey> data = new ArrayList<>();
    private IrAirState irAirState;

    public ExtraKeyListAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void onUpdateButtonState(IrAirState irAirState) {
        // The field is set even when null, but only a non-null state triggers a redraw, so the
        // cards keep their last stroke colors until they are next bound.
        this.irAirState = irAirState;
        if (irAirState != null) {
            notifyDataSetChanged();
        }
    }


    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<RemoteKey> data, @Nullable IrAirState irAirState) {
        this.data = data;
        this.irAirState = irAirState;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        RemoteKey d = data.get(position);
        String keyName = d.getName();
        // Trimming comes before the emptiness check, so a name of only spaces, such as "  ", also
        // falls back to the type description.
        keyName = keyName == null ? null : keyName.trim();
        int type = d.getType();
        if (TextUtils.isEmpty(keyName)) {
            keyName = IrRemoteKeyResource.getKeyDescByType(type);
        }
        holder.tvKey.setText(keyName);
        // With no state, the stroke is not touched and stays as the layout or a recycled holder
        // left it.
        if (irAirState != null) {
            boolean isOpen = isOpenState(type);
            final int color;
            if (isOpen) {
                color = mContext.getColor(R.color.color_themed);
            } else {
                color = Color.parseColor("#BBBBBB");
            }
            holder.rootMcv.setStrokeColor(color);
        }
    }

    /**
     * Compares the type code against a fixed set of codes, each tied to one IrAirState flag; a
     * code outside that set, or a missing state, reads as off.
     */
    private boolean isOpenState(int type) {
        if (irAirState == null) {
            return false;
        }

        if (875 == type) {
            return irAirState.isOpenAirAidHot();
        } else if (872 == type) {
            return irAirState.isOpenAirSuper();
        } else if (873 == type) {
            return irAirState.isOpenAirSleep();
        } else if (881 == type) {
            return irAirState.isOpenAirTempDisplay();
        } else if (874 == type) {
            return irAirState.isOpenAirFlashAir();
        } else if (878 == type) {
            return irAirState.isOpenAirAnion();
        } else if (880 == type) {
            return irAirState.isOpenAirComfort();
        } else if (870 == type) {
            return irAirState.isOpenWindDirection();
        } else if (871 == type) {
            return irAirState.isOpenAirLight();
        } else if (877 == type) {
            return irAirState.isOpenAirWet();
        } else if (883 == type) {
            return irAirState.isHotMode();
        } else if (882 == type) {
            return irAirState.isCoolMode();
        } else if (884 == type) {
            return irAirState.isOpenClean();
        }
        return false;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View inflate = LayoutInflater.from(this.mContext).inflate(R.layout.item_extra_key_list, parent, false);
        return new Holder(inflate);
    }

    public final static class Holder extends RecyclerView.ViewHolder {
        private final TextView tvKey;
        private final MaterialCardView rootMcv;

        public Holder(@NonNull View itemView) {
            super(itemView);
            tvKey = itemView.findViewById(R.id.tv_key);
            rootMcv = itemView.findViewById(R.id.root_mcv);
        }
    }
}
