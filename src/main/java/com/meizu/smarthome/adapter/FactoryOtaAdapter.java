/*
 * Turns a FactoryOtaData snapshot into one flat list of typed rows for a RecyclerView. The rows
 * form five sections, in order: scanned devices, the device being paired, devices being upgraded,
 * failures and successes. Each section is a label row followed by its content rows. Each call to
 * update rebuilds the whole list from the model's Summary and redraws every row. getItemViewType
 * returns each row's type, so onCreateViewHolder and onBindViewHolder can pick the holder and cast
 * the row's untyped data to match that type.
 */
package com.meizu.smarthome.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.util.SharedUtil;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FactoryOtaAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {
  private static final String TAG = "FactoryOtaAdapter";

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // All five label types share one layout and holder. Every type not named here falls to
    // DeviceHolder: the pairing, processing, pair-failed, OTA-failed and done items. That holder
    // has a device text and a state text.
    switch (viewType) {
      case TYPE_SCAN_LABEL:
      case TYPE_PAIRING_LABEL:
      case TYPE_PROCESSING_LABEL:
      case TYPE_FAILED_LABEL:
      case TYPE_DONE_LABEL:
        return new LabelHolder(mLayoutInflater.inflate(R.layout.item_factory_ota_label, parent, false));

      case TYPE_SCAN_ITEM:
        return new ScannedHolder(mLayoutInflater.inflate(R.layout.item_factory_ota_scanned, parent, false));

      default:
        return new DeviceHolder(mLayoutInflater.inflate(R.layout.item_factory_ota_device, parent, false));
    }
  }

  @SuppressLint("SetTextI18n")
  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    ListItem item = mData.get(position);
    switch (item.type) {
      case TYPE_SCAN_LABEL:
      case TYPE_PAIRING_LABEL:
      case TYPE_PROCESSING_LABEL:
      case TYPE_FAILED_LABEL:
      case TYPE_DONE_LABEL:
        LabelHolder labelHolder = (LabelHolder) holder;
        // A section title is a plain String, except the scan label, which is the coloured
        // SpannableString that update builds.
        if (item.data instanceof String) {
          labelHolder.label.setText((String) item.data);
        } else if (item.data instanceof SpannableString) {
          labelHolder.label.setText((SpannableString) item.data);
        }
        break;

      case TYPE_SCAN_ITEM:
        List<MzBleDevice> devices = (List<MzBleDevice>) item.data;
        StringBuilder sb = new StringBuilder();
        // Each MAC is followed by six spaces, and a line break comes before every even index after
        // 0, so MACs appear two per line. With 5 devices A–E the text is "A B", then "C D", then
        // "E".
        for (int i = 0; i < devices.size(); i++) {
          if (i != 0 && i % 2 == 0) {
            sb.append("\n");
          }
          sb.append(devices.get(i).getBleMac());
          sb.append("      ");
        }

        ScannedHolder scannedHolder = (ScannedHolder) holder;
        String text = sb.toString();
        // An empty device list gives empty text, so the placeholder "未发现设备" is shown instead.
        scannedHolder.text.setText(text.length() > 0 ? text : "未发现设备");
        break;

      case TYPE_PAIRING_ITEM:
        //当前正在配网的设备
        Pair<MzBleDevice, String> pairingDevice = (Pair<MzBleDevice, String>) item.data;

        DeviceHolder deviceHolder = (DeviceHolder) holder;
        // Holders are recycled between DeviceHolder types that set red or themed colours, so every
        // branch sets the state colour again.
        deviceHolder.state.setTextColor(mContext.getColor(R.color.black));
        // pairingDevice.first is null when FactoryOtaData has no device in pairing. The state text
        // is then cleared so it does not keep a recycled value.
        if (pairingDevice.first == null) {
          deviceHolder.text.setText("无配网中设备");
          deviceHolder.state.setText("");
        } else {
          deviceHolder.text.setText(pairingDevice.first.getBleMac() + "      " + pairingDevice.first.getIotName());
          deviceHolder.state.setText(pairingDevice.second);
        }
        break;

      case TYPE_DONE_ITEM:
        deviceHolder = (DeviceHolder) holder;
        FactoryOtaData.SummaryItem summaryItem = (FactoryOtaData.SummaryItem) item.data;
        deviceHolder.text.setText(summaryItem.bleMac + "      " + summaryItem.iotName);
        deviceHolder.state.setText("已完成 " + summaryItem.version);
        deviceHolder.state.setTextColor(mContext.getColor(R.color.color_themed));
        break;

      case TYPE_PAIR_FAILED_ITEM:
        deviceHolder = (DeviceHolder) holder;
        MzBleDevice device = (MzBleDevice) item.data;
        deviceHolder.text.setText(device.getBleMac() + "      " + device.getIotName());
        deviceHolder.state.setText("配网失败");
        deviceHolder.state.setTextColor(mContext.getColor(R.color.red));
        break;

      case TYPE_OTA_FAILED_ITEM:
        deviceHolder = (DeviceHolder) holder;
        summaryItem = (FactoryOtaData.SummaryItem) item.data;
        deviceHolder.text.setText(summaryItem.bleMac + "      " + summaryItem.iotName);
        // State 5 is the needs-reset case that FactoryOtaData.getSummary sets. Any other failed
        // item is an upgrade failure (-1).
        if (summaryItem.state == 5) {
          deviceHolder.state.setText("请重置设备");
        } else {
          deviceHolder.state.setText("OTA 失败");
        }
        deviceHolder.state.setTextColor(mContext.getColor(R.color.red));
        break;

      case TYPE_PROCESSING_ITEM:
        deviceHolder = (DeviceHolder) holder;
        summaryItem = (FactoryOtaData.SummaryItem) item.data;
        deviceHolder.text.setText(summaryItem.bleMac + "      " + summaryItem.iotName);
        // This maps getSummary's processing states: 0 is waiting, 2 shows the progress as a
        // percentage (for example "42%"), 1 is already the latest firmware, 3 is OTA succeeded and
        // 4 is reset succeeded. Any other value falls through to "处理中".
        deviceHolder.state.setText(summaryItem.state == 0 ? "待升级" :
                summaryItem.state == 2 ? (summaryItem.progress + "%") :
                        summaryItem.state == 1 ? "已是最新固件" :
                                summaryItem.state == 3 ? "OTA 成功" :
                                        summaryItem.state == 4 ? "重置成功" : "处理中");
        deviceHolder.state.setTextColor(mContext.getColor(R.color.black));
        break;

      default:
        break;
    }
  }

  @Override
  public int getItemCount() {
    return mData.size();
  }

  @Override
  public int getItemViewType(int position) {
    return mData.get(position).type;
  }

  @SuppressLint("NotifyDataSetChanged")
  public void update(FactoryOtaData model) {
    FactoryOtaData.Summary summary = model.getSummary();
    mSummary = summary;
    if (summary == null) {
      mData = new ArrayList<>();
      notifyDataSetChanged();
      return;
    }

    ArrayList<ListItem> tmpData = new ArrayList<>();

    // The filter text shown in the scan label comes from shared preferences. When no pid/sku is
    // stored, it falls back to the suffix range, for example start 10 and end 20 give "10 – 20".
    // When neither is set it shows "-1 – -1".
    int startId = SharedUtil.getInt("scan_filter_suffix_start", -1);
    int endId = SharedUtil.getInt("scan_filter_suffix_end", -1);
    String pidSku = SharedUtil.getString("scan_filter_pid_sku", "");
    if (TextUtils.isEmpty(pidSku)) {
      pidSku = startId + " – " + endId;
    }
    // %S upper-cases pidSku under Locale.US. The fixed prefix "已扫描 （过滤范围: " is 11 characters long,
    // so the inserted text starts at index 11.
    String alreadyScanned = String.format(Locale.US, "已扫描 （过滤范围: %S ）", pidSku);
    SpannableString spannable = new SpannableString(alreadyScanned);
    ForegroundColorSpan span = new ForegroundColorSpan(mContext.getColor(R.color.color_themed));
    // The span covers indices 11 to 11 + pidSku.length(), which colours only the filter value.
    // This relies on upper-casing leaving the length of pidSku unchanged.
    spannable.setSpan(span, 11, pidSku.length() + 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    // The order of the adds below fixes the on-screen section order. Pair-failed rows come before
    // OTA-failed rows inside the failure section.
    tmpData.add(new ListItem(TYPE_SCAN_LABEL, spannable));
    tmpData.add(new ListItem(TYPE_SCAN_ITEM, summary.scannedDevices));

    tmpData.add(new ListItem(TYPE_PAIRING_LABEL, "配网中"));
    //当前配网设备
    tmpData.add(new ListItem(TYPE_PAIRING_ITEM, new Pair<>(summary.pairingDevice, summary.pairingState)));

    tmpData.add(new ListItem(TYPE_PROCESSING_LABEL, "升级中"));
    for (FactoryOtaData.SummaryItem item : summary.processingItems) {
      tmpData.add(new ListItem(TYPE_PROCESSING_ITEM, item));
    }

    tmpData.add(new ListItem(TYPE_FAILED_LABEL, "失败"));
    for (MzBleDevice item : summary.pairFailedDevices) {
      tmpData.add(new ListItem(TYPE_PAIR_FAILED_ITEM, item));
    }
    for (FactoryOtaData.SummaryItem item : summary.failedItems) {
      tmpData.add(new ListItem(TYPE_OTA_FAILED_ITEM, item));
    }

    tmpData.add(new ListItem(TYPE_DONE_LABEL, "成功"));
    for (FactoryOtaData.SummaryItem item : summary.doneItems) {
      tmpData.add(new ListItem(TYPE_DONE_ITEM, item));
    }

    mData = tmpData;
    notifyDataSetChanged();
  }

  //用下面的 ViewType 来区分每个 item
  static private final int TYPE_SCAN_LABEL = 0;
  static private final int TYPE_SCAN_ITEM = 1;

  static private final int TYPE_PAIRING_LABEL = 2;
  //当前正在配网的设备，或者无
  static private final int TYPE_PAIRING_ITEM = 3;

  static private final int TYPE_PROCESSING_LABEL = 4;
  //待升级，升级中，已是最新固件，OTA 成功，重置成功
  static private final int TYPE_PROCESSING_ITEM = 5;

  static private final int TYPE_FAILED_LABEL = 6;
  //配网失败
  static private final int TYPE_PAIR_FAILED_ITEM = 7;
  //升级失败或需重置
  static private final int TYPE_OTA_FAILED_ITEM = 8;


  static private final int TYPE_DONE_LABEL = 9;
  static private final int TYPE_DONE_ITEM = 10;

  //ListItem 的模版是 data，展示的时候要根据 type 转一下类型
  static private class ListItem {
    int type;
    Object data;

    ListItem(int type, Object data) {
      this.type = type;
      this.data = data;
    }
  }

  private final Context mContext;

  private final LayoutInflater mLayoutInflater;

  /**
   * Replaced as a whole by update and never changed in place, so item positions stay consistent
   * with the last notifyDataSetChanged.
   */
  private List<ListItem> mData = new ArrayList<>();

  private FactoryOtaData.Summary mSummary;

  public FactoryOtaAdapter(Context context) {
    mContext = context;
    mLayoutInflater = LayoutInflater.from(mContext);
  }

  static class ScannedHolder extends RecyclerView.ViewHolder {
    TextView text;

    ScannedHolder(View itemView) {
      super(itemView);

      text = itemView.findViewById(R.id.text);
    }
  }

  static class LabelHolder extends RecyclerView.ViewHolder {
    TextView label;

    LabelHolder(View itemView) {
      super(itemView);

      label = itemView.findViewById(R.id.label);
    }
  }

  static class DeviceHolder extends RecyclerView.ViewHolder {
    TextView text;
    TextView state;

    DeviceHolder(View itemView) {
      super(itemView);

      text = itemView.findViewById(R.id.text);
      state = itemView.findViewById(R.id.state);
    }
  }

}
