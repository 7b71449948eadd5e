/*
 * Feeds a list widget with peer rows from a private copy of the peer list. setData replaces the
 * copy and notifies observers. getView reuses inflated rows through a Holder kept in the view tag.
 * Online state is recomputed against the current time on every bind, so a peer going stale shows
 * only when its row is redrawn.
 */
package com.prinerel.lanmesh.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinerel.lanmesh.R;
import com.prinerel.lanmesh.model.Peer;

import java.util.ArrayList;
import java.util.List;

/** 对端列表适配器，显示在线指示点 + 名称/连接方式角标。 */
public class PeerAdapter extends BaseAdapter {

    /**
     * Only setData changes this list, so later edits to the caller's list do not show up here.
     */
    private final List<Peer> data = new ArrayList<Peer>();
    private final Context ctx;

    public PeerAdapter(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Passing null clears the list.
     */
    public void setData(List<Peer> peers) {
        data.clear();
        if (peers != null) {
            data.addAll(peers);
        }
        notifyDataSetChanged();
    }

    /** 按位置取条目；越界返回 null。 */
    public Peer getItemAt(int position) {
        // With three peers, positions 3 and -1 both give null.
        return (position >= 0 && position < data.size()) ? data.get(position) : null;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable across setData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder h;
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.item_peer, parent, false);
            h = new Holder();
            h.dot = convertView.findViewById(R.id.tv_dot);
            h.name = convertView.findViewById(R.id.tv_name);
            h.sub = convertView.findViewById(R.id.tv_sub);
            h.badge = convertView.findViewById(R.id.tv_badge);
            convertView.setTag(h);
        } else {
            h = (Holder) convertView.getTag();
        }

        // Not bounds-checked; it relies on the widget asking only for positions below getCount.
        Peer p = data.get(position);
        boolean online = p.isOnline(System.currentTimeMillis());

        h.name.setText(p.displayName());
        // 强调色点 = 在线，淡色点 = 离线
        h.dot.setTextColor(ctx.getResources().getColor(online ? R.color.accent : R.color.text_faint));

        // Comparing from the literal side makes a null source safe; null or any unknown value
        // falls through to the manual label.
        String src = "nsd".equals(p.source) ? "NSD" : "multicast".equals(p.source) ? "组播" : "手动";
        h.sub.setText(p.shortId() + "  " + p.address() + "  " + src);

        // Offline takes precedence over trust, so only an online untrusted peer gets the pending
        // label in the warning colour.
        if (!online) {
            h.badge.setText(R.string.conn_offline);
            h.badge.setTextColor(ctx.getResources().getColor(R.color.text_faint));
        } else if (!p.trusted) {
            h.badge.setText("待确认");
            h.badge.setTextColor(ctx.getResources().getColor(R.color.warn));
        } else {
            h.badge.setText(R.string.conn_direct);
            h.badge.setTextColor(ctx.getResources().getColor(R.color.accent));
        }
        return convertView;
    }

    private static class Holder {
        TextView dot;
        TextView name;
        TextView sub;
        TextView badge;
    }
}
