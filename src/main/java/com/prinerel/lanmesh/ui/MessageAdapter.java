/*
 * Backs a chat ListView with an in-memory list of ChatMessage rows and draws each one as an
 * incoming or outgoing bubble. Callers can replace the whole list with setData, append one message
 * with add, or swap one entry by msgId with update, and every change calls notifyDataSetChanged so
 * the list redraws. getView reuses a recycled row when it gets one. Both the file branch and the
 * text branch set the visibility of the body and the file box, so a recycled row that last showed
 * a file does not keep its file box when it shows a text.
 */
package com.prinerel.lanmesh.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinerel.lanmesh.R;
import com.prinerel.lanmesh.core.Util;
import com.prinerel.lanmesh.model.ChatMessage;
import com.prinerel.lanmesh.model.Peer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 聊天气泡适配器：文本显示正文，文件显示名称、大小、状态、进度与速度。 */
public class MessageAdapter extends BaseAdapter {

    private final Context ctx;
    private final List<ChatMessage> data = new ArrayList<ChatMessage>();
    /**
     * One formatter renders the timestamp for every row. Locale.US keeps the digits and separators
     * of the month-day hour:minute pattern the same whatever the device locale is.
     */
    private final SimpleDateFormat time = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
    private Peer peer;

    public MessageAdapter(Context ctx) { this.ctx = ctx; }

    public void setPeer(Peer p) { this.peer = p; }

    /** null 清空。 */
    public void setData(List<ChatMessage> list) {
        // Clears first, so a null list leaves the adapter empty. The elements are copied into this
        // adapter's own list, so later changes to the caller's list show only after another
        // setData.
        data.clear();
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    public void add(ChatMessage m) {
        data.add(m);
        notifyDataSetChanged();
    }

    /** 按 msgId 替换；不在列表里就忽略。 */
    public void update(ChatMessage m) {
        // Linear scan that replaces only the first entry with the same msgId. No redraw happens
        // when nothing matches.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).msgId.equals(m.msgId)) { data.set(i, m); notifyDataSetChanged(); return; }
        }
    }

    @Override public int getCount() { return data.size(); }

    @Override public Object getItem(int position) { return data.get(position); }

    /**
     * The id is just the position, so it identifies a slot and not a message.
     */
    @Override public long getItemId(int position) { return position; }

    @Override public View getView(int position, View v, ViewGroup parent) {
        // Inflates only when the ListView has no recycled row to offer.
        if (v == null) v = LayoutInflater.from(ctx).inflate(R.layout.item_message, parent, false);
        ChatMessage m = data.get(position);
        boolean out = m.isOutgoing();
        ((LinearLayout) v.findViewById(R.id.msg_root)).setGravity(out ? Gravity.END : Gravity.START);
        v.findViewById(R.id.msg_bubble).setBackgroundResource(out ? R.drawable.bg_bubble_out : R.drawable.bg_bubble_in);
        TextView body = v.findViewById(R.id.msg_body);
        View fileBox = v.findViewById(R.id.msg_file_box);
        // meta starts as the formatted time; the text branch may append a status to it.
        String meta = time.format(new Date(m.timestamp));
        if (m.isFile()) {
            body.setVisibility(View.GONE);
            fileBox.setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.msg_file_name)).setText(Util.safe(m.fileName));
            // Only sending and receiving count as in transit. Only then does the info line show
            // the part already moved beside the total, for example fileSize 2,000,000 at progress
            // 25 shows 500,000 bytes of 2,000,000, and only then is the bar visible.
            boolean moving = "sending".equals(m.status) || "receiving".equals(m.status);
            ((TextView) v.findViewById(R.id.msg_file_info)).setText(moving
                    ? ctx.getString(R.string.file_size_fmt, Util.humanSize(m.fileSize * m.progress / 100), Util.humanSize(m.fileSize))
                    : Util.humanSize(m.fileSize));
            ProgressBar bar = v.findViewById(R.id.msg_progress);
            bar.setVisibility(moving ? View.VISIBLE : View.GONE);
            // The progress is set even while the bar is hidden, so a recycled row never keeps
            // another message's value.
            bar.setProgress(m.progress);
            String st;
            // The status line while moving shows percent and speed. done, cancelled and failed map
            // to their strings, and failed adds the error. Any other status is shown as it is,
            // through Util.safe.
            if (moving) st = ctx.getString(R.string.transfer_progress_fmt, m.progress, Util.humanSize(m.speed));
            else if ("done".equals(m.status)) st = ctx.getString(R.string.file_done);
            else if ("cancelled".equals(m.status)) st = ctx.getString(R.string.file_cancelled);
            else if ("failed".equals(m.status)) st = ctx.getString(R.string.file_failed, Util.safe(m.error));
            else st = Util.safe(m.status);
            ((TextView) v.findViewById(R.id.msg_file_status)).setText(st);
        } else {
            // Text messages hide the file box and show only the body.
            fileBox.setVisibility(View.GONE);
            body.setVisibility(View.VISIBLE);
            body.setText(Util.safe(m.text));
            // Only sending and failed add a note after the time, and failed also adds the error.
            // Any other status leaves just the time.
            if ("sending".equals(m.status)) meta += "  " + ctx.getString(R.string.msg_sending);
            else if ("failed".equals(m.status)) meta += "  " + ctx.getString(R.string.msg_failed) + "：" + Util.safe(m.error);
        }
        ((TextView) v.findViewById(R.id.msg_meta)).setText(meta);
        return v;
    }
}
