/*
 * Shows a paged list of agents with checkboxes for filtering. setData appends a page, pre-checks
 * agents whose ids appear in the selected array, and adds a placeholder item (id -1, loading flag
 * set) when the page has exactly 10 agents. Each holder shows either a spinner or the agent's
 * details, depending on the item's loading flag. Checkbox changes are written into the item and
 * reported through AgentViewItem.onSetCheckList.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.data.model.otheragent.AgentsItem;
import com.peldavik.qismo.chat.R;

import java.util.ArrayList;
import java.util.List;

public class FilterAgentAdapter extends RecyclerView.Adapter<FilterAgentAdapter.Holder> {
    private List<AgentsItem> list = new ArrayList<>();
    private Context context;
    private AgentViewItem view;

    public FilterAgentAdapter(Context context, AgentViewItem view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Each call appends without checking for duplicates. The old placeholder is removed first, so
     * the new page follows real agents and any new placeholder ends up last.
     */
    public void setData(List<AgentsItem> data, Integer[] selected){
        removeLoading();
        for (int i = 0; i < data.size(); i++){
            for (Integer integer : selected) {
                if (integer == data.get(i).getId()) {
                    data.get(i).setSelected(true);
                }
            }
            list.add(data.get(i));

            notifyItemInserted(list.size() - 1);
        }

        // a full page means more agents may follow, so append a loading item
        if (getItemCount() > 0 && data.size() == 10) {
            AgentsItem item = new AgentsItem();
            item.setId(-1);
            item.setLoading(true);
            list.add(item);
            notifyItemInserted(list.size() - 1);
        }
    }

    /**
     * Removes the last item only if it is the placeholder; on an empty list the position is -1 and
     * nothing happens.
     */
    public void removeLoading(){
        int position = getItemCount() - 1;
        if (position > -1 && list.get(position).isLoading()){
            list.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clearList(){
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context)
                .inflate(R.layout.item_agents_filter, parent, false), view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        private TextView agentName, agentEmail, agentRole;
        private CheckBox cbAgent;
        private final AgentViewItem agentView;
        private final ProgressBar pbLoading;
        private AgentsItem item;

        Holder(View itemView, AgentViewItem view) {
            super(itemView);
            agentView = view;
            agentName = itemView.findViewById(R.id.tv_agent_name);
            agentEmail = itemView.findViewById(R.id.tv_agent_email);
            agentRole = itemView.findViewById(R.id.tv_agent_role);
            cbAgent = itemView.findViewById(R.id.cb_agent);
            pbLoading = itemView.findViewById(R.id.pb_item_list_loading);

            // A tap on the row flips the checkbox, stores the result in the item and reports it;
            // taps on the placeholder row are ignored.
            itemView.setOnClickListener(v -> {
                if (item.isLoading()) return;
                boolean check = !cbAgent.isChecked();
                cbAgent.setChecked(check);
                item.setSelected(check);
                agentView.onSetCheckList(item.getId(), check);
            });

            // A direct tap on the checkbox reads the state it has just toggled to, then stores and
            // reports that state.
            cbAgent.setOnClickListener(v -> {
                item.setSelected(cbAgent.isChecked());
                agentView.onSetCheckList(item.getId(), cbAgent.isChecked());
            });
        }

        /**
         * Joins role names with ", ", so ["Admin", "Agent"] becomes "Admin, Agent", and an empty
         * role list gives empty text. A selected agent is reported again on every bind, so the
         * listener can receive the same id many times as rows are recycled.
         */
        private void bind(AgentsItem item) {
            this.item = item;
            if(isLoading(item)) return;

            agentName.setText(item.getName());
            agentEmail.setText(item.getEmail());
            StringBuilder roles = new StringBuilder();
            int max = item.getUserRoles().size() - 1;
            for (int i = 0; i <= max; i++){
                roles.append(item.getUserRoles().get(i).getName());
                if(i < max) roles.append(", ");
            }
            agentRole.setText(roles);
            cbAgent.setChecked(item.isSelected());
            if (item.isSelected()){
                agentView.onSetCheckList(item.getId(), true);
            }
        }

        /**
         * Sets visibility for both states on every call, because a recycled holder can switch
         * between the placeholder and an agent row; it returns the item's loading flag.
         */
        private boolean isLoading(AgentsItem item){
            if(item.isLoading()){
                agentName.setVisibility(View.GONE);
                agentEmail.setVisibility(View.GONE);
                agentRole.setVisibility(View.GONE);
                cbAgent.setVisibility(View.GONE);
                pbLoading.setVisibility(View.VISIBLE);
            } else{
                agentName.setVisibility(View.VISIBLE);
                agentEmail.setVisibility(View.VISIBLE);
                agentRole.setVisibility(View.VISIBLE);
                cbAgent.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
            return item.isLoading();
        }
    }

    public interface AgentViewItem{
        void onSetCheckList(int id, boolean check);
    }
}
