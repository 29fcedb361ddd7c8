/*
 * Backs the services ListView with a mixed list in which String entries are section titles and
 * Servico entries are services, and filters that list by text. The adapter keeps both the full
 * list and the shown list. The constructor and setDataSet point both fields at the same list,
 * while ItemFilter replaces only the shown one. Filtering drops every title, keeps the services
 * whose title or address contains the text regardless of case, and asks the repository to insert
 * titles again. getView inflates a new row on each call, choosing the layout by entry type.
 */
package br.com.branenix.carnavalrio2018;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.branenix.carnavalrio2018.modelo.Servico;
import br.com.branenix.carnavalrio2018.repositorio.Repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ServicosListViewAdapter extends BaseAdapter implements Filterable {
	/**
	 * One filter per adapter; getFilter always returns this same instance.
	 */
	private ItemFilter mFilter = new ItemFilter(); 	
	
	/**
	 * Filtra os serviços pelo título ou endereço
	 *
	 */
	public class ItemFilter extends Filter {
		private Date data;

		
		public Date getData() {
			return data;
		}

		public void setData(Date data) {
			this.data = data;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// Lowercased with Locale.US, like the fields it is compared with, so matching does not
			// depend on the device locale. An empty text is contained in every string, so it
			// brings back every service with freshly built titles.
			String filterString = constraint.toString().toLowerCase(Locale.US);
			FilterResults results = new FilterResults();

			// Always filters from the full list, so deleting characters widens the result again.
			final List<Object> list = originalServicos;

			int count = list.size();
			ArrayList<Servico> servicos = new ArrayList<Servico>();

			String filterableString ;
			String filterableString2 ;
			
			for (int i = 0; i < count; i++) {
				// Title entries are skipped here; the titles for the surviving services are
				// rebuilt below.
				if (list.get(i) instanceof String) {
					continue;
				}
				filterableString = ((Servico) list.get(i)).getTitle();
				Log.i("Servicoss", filterableString);
				filterableString2 = ((Servico) list.get(i)).getAddress();
				
				if (filterableString.toLowerCase(Locale.US).contains(filterString) 
						|| filterableString2.toLowerCase(Locale.US).contains(filterString)) {
					servicos.add((Servico)(list.get(i)));
				}
			}

			// Headers are placed by the repository's variant without location, whatever list the
			// adapter first received.
			final ArrayList<Object> nlist = Repository.instance.insertHeadersServicos(servicos);
			results.values = nlist;
			results.count = nlist.size();

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Android's Filter calls publishResults on the UI thread, so the shown list is swapped
			// and redrawn there.
			filteredServicos = (ArrayList<Object>) results.values;
			ServicosListViewAdapter.this.notifyDataSetChanged();
		}
		
	}
	private Context context;
	private LayoutInflater inflater;

	/**
	 * The full list, including titles, that every filter pass starts from.
	 */
	private ArrayList<Object> originalServicos;
	/**
	 * The list the ListView shows; getCount, getItem, getServico and getView all read this one.
	 */
	private ArrayList<Object> filteredServicos;
	Typeface boldTypeface ;
	Typeface regularTypeface;
	
	public ServicosListViewAdapter(Context context, 
			ArrayList<Object> servicos) {
		super();
		this.context = context;
		
		// inflater for views
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		
		this.originalServicos = servicos;
		this.filteredServicos = servicos;
		this.boldTypeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/SimplonBP-Bold.ttf");
		this.regularTypeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/SimplonBP-Regular.ttf");
	}

	@Override
	public int getCount() {
		// A null list shows as zero rows.
		return this.filteredServicos != null? this.filteredServicos.size()  : 0;
	}

	@Override
	public Object getItem(int position) {
		return this.filteredServicos.get(position);
	}
	
	public Servico getServico(int position) {
		// Null for title entries, which lets callers tell headers from services.
		return this.filteredServicos.get(position) instanceof Servico? (Servico)this.filteredServicos.get(position)  : null;
	}	

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object obj; 
		Servico servicoAux;
		String descAux;
		ViewHolder holder;
		boolean isServico;
		
		// ---- get object and create a holder for the views we're creating
		obj = this.filteredServicos.get(position);
		// Each call builds a new holder and inflates a fresh view, so the holder lives only within
		// this call.
		holder = new ViewHolder();		
		isServico = obj instanceof Servico;
		
		// ---- bind holder with xml
		if ( isServico ) {
			convertView = this.inflater.inflate(R.layout.servicos_list_item, parent, false);
			holder.titleView = convertView.findViewById(R.id.textViewTitulo);
			holder.addressView = convertView.findViewById(R.id.textViewBairro);
			holder.phoneView = convertView.findViewById(R.id.textViewPhone);
			holder.phoneIcon = convertView.findViewById(R.id.imgPhone);
			
			holder.titleView.setTypeface(boldTypeface);
			holder.addressView.setTypeface(regularTypeface);
			holder.phoneView.setTypeface(regularTypeface);
			
		} else {
			convertView = this.inflater.inflate(R.layout.servicos_list_item_title, parent, false);
			holder.titleView = convertView.findViewById(R.id.textViewTitulo);
			holder.titleView.setTypeface(regularTypeface);
		}
		
		//binds object
		if (isServico ) {
			servicoAux = (Servico)obj; 
			holder.titleView.setText(servicoAux.getTitle());
			holder.addressView.setTypeface(Repository.instance.getBreeLightFont());
			holder.addressView.setText(servicoAux.getAddress());	
			holder.addressView.setTypeface(regularTypeface);

			// The replace removes every ".0" in the number, so "25551234.0" becomes "25551234"; an
			// empty result hides both the phone text and its icon.
			descAux = servicoAux.getPhone1().replace(".0", "");
			if ( descAux.equals("")) {
				holder.phoneView.setVisibility(View.GONE);
				holder.phoneIcon.setVisibility(View.GONE);
			} else {
				holder.phoneView.setVisibility(View.VISIBLE);
				holder.phoneIcon.setVisibility(View.VISIBLE);
				holder.phoneView.setText(descAux);
			}
			// Services of type "telefones" hide the address line and keep the stripped number; for
			// any other type the phone text is set again to the raw phone1 value.
			if (servicoAux.getService_type_name().equals("telefones")) {
				holder.addressView.setVisibility(View.GONE);
			} else {
				descAux = servicoAux.getPhone1();
				holder.phoneView.setText(descAux);
			}
		  
			
		} else if (obj instanceof String ){
			descAux = (String)obj;
			holder.titleView.setText(descAux);
		}
		
		return convertView;
	}
	static class ViewHolder {
		TextView titleView;
		TextView addressView;
		TextView phoneView;
		ImageView phoneIcon;
	}

	/**
	 * Set new data set
	 */
	public void setDataSet(ArrayList<Object> servicos) {
		// Resets both lists to the new data and drops any filter result; no change notification is
		// sent from here.
		this.originalServicos = servicos;
		this.filteredServicos = servicos;
	}

	@Override
	public ItemFilter getFilter() {
		return mFilter;
	}	
}
