/*
 * Backs the blocks list with a mixed list: Evento objects become block rows and any other object
 * is shown as a section title. originalEventos holds the full list and filteredBlocks holds what
 * is displayed. They start as the same list and are reset together by setDataSet. ItemFilter
 * builds a new headered list from the matching events off the main thread and swaps it into
 * filteredBlocks when it publishes.
 */
package br.com.branenix.carnavalrio2018;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import br.com.branenix.carnavalrio2018.modelo.Evento;
import br.com.branenix.carnavalrio2018.repositorio.Repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BlocksListViewAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Object> originalEventos;
    private ArrayList<Object> filteredBlocks;
    private Typeface faceRegular;
    private ItemFilter mFilter = new ItemFilter();

    public BlocksListViewAdapter(Context context, ArrayList<Object> eventos) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.originalEventos = eventos;
        this.filteredBlocks = eventos;
        faceRegular =
                Typeface.createFromAsset(context.getAssets(), "fonts/SimplonBP-Regular.ttf");
    }

    @Override
    public int getCount() {
        return filteredBlocks.size();
    }

    /**
     * Returns null for header rows so click handlers can ignore them.
     */
    public Evento getEvento(int position) {
        if (filteredBlocks.get(position) instanceof Evento) {
            return (Evento) filteredBlocks.get(position);
        } else {
            return null;
        }
    }

    @Override
    public Object getItem(int position) {
        return filteredBlocks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift whenever the filter changes the list.
        return position;
    }

    static class ViewHolder {
        TextView blockTextView;
        TextView titleTextView;
    }

    /**
     * Inflates a fresh row on every call, choosing the block layout or the header layout by the
     * item's type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder = new ViewHolder();

        Object item = filteredBlocks.get(position);
        boolean isEvento = (item instanceof Evento);

        if (isEvento) {
            view = inflater.inflate(R.layout.blocks_list_item, parent, false);
            holder.blockTextView = view.findViewById(R.id.textViewBloco);
            holder.blockTextView.setTypeface(faceRegular);
        } else {
            view = inflater.inflate(R.layout.blocks_list_item_title, parent, false);
            holder.titleTextView = view.findViewById(R.id.textViewTitulo);
            holder.titleTextView.setTypeface(faceRegular);
        }

        if (isEvento) {
            Evento evento = (Evento) item;

            holder.blockTextView.setText(evento.getTitulo());
        } else {
            // Header rows display the item's toString.
            holder.titleTextView.setText(item.toString());
        }

        return view;
    }

    /**
     * Drops any active filter by showing the whole new list. Callers must call
     * notifyDataSetChanged to redraw.
     */
    public void setDataSet(ArrayList<Object> array) {
        originalEventos = array;
        filteredBlocks = originalEventos;
    }

    @Override
    public ItemFilter getFilter() {
        return mFilter;
    }

    public class ItemFilter extends Filter {

        private Date data = null;

        public Date getData() {
            return data;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is case-insensitive because both sides are lowercased with Locale.US. An
            // empty query matches every event, since contains("") is true, so clearing the search
            // box restores the full list. For example, "ipa" matches a location titled "Ipanema".
            String filterString = constraint.toString().toLowerCase(Locale.US);
            FilterResults results = new FilterResults();

            final List<Object> list = originalEventos;

            int count = list.size();
            final ArrayList<Object> nlist = new ArrayList<Object>(count);

            String local;
            String filterableLocal;
            String titulo;
            String filterableTitulo;
            String tipo;
            String filterableTipo;

            ArrayList<Evento> sourceList = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                Object object = list.get(i);

                // Section headers are plain strings and are rebuilt after filtering
                if (object instanceof String)
                    continue;

                Evento evento = (Evento) object;

                titulo = evento.getTitulo();
                // Each event must have a location, because its title is searched along with the
                // event's title and type.
                local = evento.getLocal().getTitulo();
                tipo = evento.getTipo();

                filterableLocal = local.toLowerCase(Locale.US);
                filterableTitulo = titulo.toLowerCase(Locale.US);
                filterableTipo = tipo.toLowerCase(Locale.US);

                if (filterableTitulo.contains(filterString)
                        || filterableLocal.contains(filterString)
                        || filterableTipo.contains(filterString))
                    sourceList.add(evento);
            }

            Repository repo = Repository.getSingleton(context);
            // Headers are recomputed from the matching events alone rather than copied from the
            // original list.
            ArrayList<Object> newArray = repo.insertHeadersBlocos(sourceList);

            results.values = newArray;
            results.count = newArray.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; the displayed list is swapped and the view redrawn.
            filteredBlocks = (ArrayList<Object>) results.values;
            notifyDataSetChanged();
        }

        public void setData(Date date) {
            data = date;
        }

    }
}
