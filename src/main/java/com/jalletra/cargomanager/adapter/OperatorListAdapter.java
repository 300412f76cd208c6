/*
 * Shows operator records, binding name and status through annotations and setting the time text by
 * hand so the value is split across two lines.
 */
package com.jalletra.cargomanager.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alverel.json.JSONModel;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.ModelAdapter;
import com.jalletra.cargomanager.R;

public class OperatorListAdapter extends ModelAdapter<JSONModel> {

	@Override
	protected ViewHolder<JSONModel> onCreateViewHolder(
			LayoutInflater inflater) {
		return new ContactsViewHolder(inflater);
	}

	class ContactsViewHolder implements ModelAdapter.ViewHolder<JSONModel> {
		
		@Binding(id = R.id.time)
		private TextView time;
		
		@Binding(id = R.id.name, format = "{{name}}")
		private TextView name;
		
		@Binding(id = R.id.order_status, format = "{{status}}")
		private TextView order_status;
		
		
		private View view;
		private JSONModel model;
		private Binder binder = new Binder();
		
		public ContactsViewHolder(LayoutInflater inflater) {
			view = inflater.inflate(R.layout.item_operator, null);
			
			binder.bindView(this, view);
		}

		@Override
		public void setModel(JSONModel model) {
			this.model = model;
			binder.bindData(model);
			
			// updated_at must have at least 10 characters or substring throws. Its first ten
			// characters go on the first line and the rest on the second, so a 19-character value
			// splits into 10 and 9.
			time.setText(model.getString("updated_at").substring(0, 10) + "\n" + model.getString("updated_at").substring(10));
		}

		@Override
		public View getView() {
			return view;
		}
		
	}
}
