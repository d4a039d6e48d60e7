/*
 * Backs a RecyclerView share chooser. The constructor asks the PackageManager for the activities
 * that take each intent and keeps the first match per package/activity pair in allTargets.
 * sortTargets copies that list into targets, ordering by priority rank and then by use count.
 * Changing the priority list or the history re-sorts and refreshes the whole list. A row tap hands
 * the listener a copy of that target's intent pointed at the chosen activity, along with its
 * ResolveInfo.
 */
package com.lanlera.shareapps.shareactivity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.filetransfer.copydata.cloneit.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the activities that take the share intent(s), with icon and label. Priority packages come
 * first in their given order, then the others by how often the history saw them chosen; ties keep
 * the package manager's order. An activity that takes several of the intents is listed once, for
 * the first.
 */
public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ViewHolder> {
    private final PackageManager packageManager;
    private final LayoutInflater inflater;
    /**
     * Kept in query order and never re-sorted; targets is rebuilt from it on every sort, so each
     * sort starts from the package manager's order.
     */
    private final List<Target> allTargets = new ArrayList<Target>();
    private final List<Target> targets = new ArrayList<Target>();
    private List<String> priorityPackages;
    private ShareHistory history;
    private OnTargetSelectedListener listener;

    public ShareAdapter(Context context, Intent intent) {
        this(context, singleList(intent));
    }

    public ShareAdapter(Context context, ArrayList<Intent> intents) {
        packageManager = context.getPackageManager();
        inflater = LayoutInflater.from(context);
        Set<String> seen = new HashSet<String>();
        for (Intent intent : intents) {
            for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
                String key = info.activityInfo.packageName + "/" + info.activityInfo.name;
                // HashSet.add returns false for a key already seen. If intents A and B both
                // resolve to one activity, only the row built with A exists.
                if (seen.add(key)) {
                    allTargets.add(new Target(intent, info));
                }
            }
        }
        sortTargets();
    }

    private static ArrayList<Intent> singleList(Intent intent) {
        ArrayList<Intent> intents = new ArrayList<Intent>();
        intents.add(intent);
        return intents;
    }

    public void setPriorityPackages(List<String> packages) {
        priorityPackages = packages;
        sortTargets();
    }

    /**
     * null orders by the package manager alone.
     */
    public void setHistory(ShareHistory history) {
        this.history = history;
        sortTargets();
    }

    public void setOnTargetSelectedListener(OnTargetSelectedListener listener) {
        this.listener = listener;
    }

    private int priorityRank(Target target) {
        int index = priorityPackages != null ? priorityPackages.indexOf(target.info.activityInfo.packageName) : -1;
        // Packages not in the list, or any package when the list is null, rank last. With [p1,
        // p2], p2 ranks 1 and any other package ranks MAX_VALUE.
        return index >= 0 ? index : Integer.MAX_VALUE;
    }

    private int useCount(Target target) {
        // Without a history every count is 0, so priority rank alone decides the order.
        return history != null ? history.getCount(target.info.activityInfo.packageName) : 0;
    }

    private void sortTargets() {
        targets.clear();
        targets.addAll(allTargets);
        Collections.sort(targets, new Comparator<Target>() {
            @Override
            public int compare(Target a, Target b) {
                int rankA = priorityRank(a);
                int rankB = priorityRank(b);
                if (rankA != rankB) {
                    // Lower rank first, so listed packages come before unlisted ones whatever
                    // their counts.
                    return rankA < rankB ? -1 : 1;
                }
                int countA = useCount(a);
                int countB = useCount(b);
                // Higher count first: counts 5 and 2 put the 5 first. Equal counts return 0, and
                // Collections.sort is stable, so such pairs keep query order.
                return countA > countB ? -1 : (countA == countB ? 0 : 1);
            }
        });
        // The whole list is redrawn because any position may have moved.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.share_target_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Target target = targets.get(position);
        // Stored so the click listener, created once per holder, acts on whichever target the
        // holder currently shows.
        holder.target = target;
        // Icon and label are loaded from the PackageManager on every bind.
        holder.icon.setImageDrawable(target.info.loadIcon(packageManager));
        holder.label.setText(target.info.loadLabel(packageManager));
    }

    @Override
    public int getItemCount() {
        return targets.size();
    }

    private static class Target {
        final Intent intent;
        final ResolveInfo info;

        Target(Intent intent, ResolveInfo info) {
            this.intent = intent;
            this.info = info;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;
        Target target;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.share_target_icon);
            label = view.findViewById(R.id.share_target_label);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // target is null until the first bind, and a missing listener makes taps do
                    // nothing.
                    if (listener != null && target != null) {
                        // A copy of the intent aimed at the chosen activity.
                        ActivityInfo activity = target.info.activityInfo;
                        // Copied so setting the component does not change the intent shared by
                        // every target that came from it.
                        Intent intent = new Intent(target.intent);
                        intent.setComponent(new ComponentName(activity.packageName, activity.name));
                        listener.onTargetSelected(intent, target.info);
                    }
                }
            });
        }
    }

    public interface OnTargetSelectedListener {
        void onTargetSelected(Intent intent, ResolveInfo info);
    }
}
