/*
 * Backs a ListView of the event schedule in which String items are day headers and Evento items
 * are event rows. getView inflates a disabled title row for each header and an event row whose
 * toggle shows and changes the saved agenda. ItemFilter narrows originalEventos by type, venue,
 * day, search text, period of the day and audience, then rebuilds the headers through
 * Repository.insertHeaders. publishResults swaps that result into filteredEventos, which all the
 * read methods use. The toggle goes through EventoActivity.agendar when a login exists and opens
 * LoginActivity otherwise.
 */
package br.com.branenix.carnavalrio2018;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.ToggleButton;

import br.com.branenix.carnavalrio2018.login_create_user.LoginActivity;
import br.com.branenix.carnavalrio2018.modelo.Evento;
import br.com.branenix.carnavalrio2018.repositorio.Repository;
import br.com.branenix.carnavalrio2018.util.CheckHasLogin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class EventosListViewAdapter extends BaseAdapter implements Filterable {
	/**
	 * originalEventos is the full list that the filter always starts from. filteredEventos is what
	 * the list shows, and it is the same list until a filter result replaces it.
	 */
	private ArrayList<Object>	originalEventos;
	private ArrayList<Object>	filteredEventos;
	private LayoutInflater		inflater;
	private SimpleDateFormat	format;
	private Context context;

	private Typeface			face;
	private Typeface			faceRegular;
	private Typeface			faceItalic;
	private ItemFilter	mFilter	= new ItemFilter();


	/**
	 * Used only for its agendar method. Calls pass mudaNome false, so no views of this instance
	 * are looked up, and the adapter's context supplies resources and the alarm service.
	 */
	public EventoActivity mEventoActivity = new EventoActivity();


	static class ViewHolder {
		TextView	tvTitulo;
		TextView	tvLocal;
		TextView	tvHorario;
		ToggleButton tgSalvarAgenda;
	}
	// Class Constructor
	public EventosListViewAdapter(final Context context, ArrayList<Object> e) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		originalEventos = e;
		filteredEventos = originalEventos;
		format = new SimpleDateFormat("HH:mm");


		face = Typeface.createFromAsset(context.getAssets(), "fonts/Antenna-Bold.ttf");
		faceRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Antenna-Regular.ttf");
		faceItalic = Typeface.createFromAsset(context.getAssets(), "fonts/Antenna-LightItalic.ttf");
	}



	@Override
	public int getCount() {
		// Returns 0 for a null data set.
		if (filteredEventos != null) {
			return filteredEventos.size();
		}
		return 0;
	}

	/**
	 * Returns null for header rows, which are Strings.
	 */
	public Evento getEvento(int position) {
		if (filteredEventos.get(position) instanceof Evento) {
			return (Evento) filteredEventos.get(position);
		} else {
			return null;
		}
	}

	@Override
	public Object getItem(int position) {
		return filteredEventos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object obj = filteredEventos.get(position);
		ViewHolder holder = new ViewHolder();
		View rowView;

		if (obj instanceof Evento) {
			rowView = inflater.inflate(R.layout.programacao_list_item, parent, false);
			holder.tvTitulo = rowView.findViewById(R.id.textViewTitulo);

			holder.tvTitulo.setTypeface(face);

			holder.tvLocal = rowView.findViewById(R.id.textViewLocal);
			holder.tvLocal.setTypeface(faceRegular);

			holder.tvHorario = rowView.findViewById(R.id.textViewHorario);
			holder.tvHorario.setTypeface(faceItalic);


			holder.tgSalvarAgenda = rowView.findViewById(R.id.toggleLike);

			rowView.setTag(holder);
			rowView.setEnabled(true);
		} else {
			String s = (String) obj;

			rowView = inflater.inflate(R.layout.programacao_list_item_title, parent, false);

			holder.tvTitulo = rowView.findViewById(R.id.textViewTitulo);
			holder.tvTitulo.setTypeface(faceRegular);
			holder.tvTitulo.setText(s);

			rowView.setEnabled(false);
		}


		if (obj instanceof Evento) {
			Evento evento = (Evento) obj;

			holder.tvTitulo.setText(evento.getTitulo());
			holder.tvLocal.setText(evento.getLocal().getTitulo());
			holder.tvHorario.setText(format.format(evento.getData()));

			// The toggle is checked when the Repository lists the event as scheduled.
			if (Repository.instance.isAgendado(evento.getId())) {
				holder.tgSalvarAgenda.setChecked(true);
			} else {
				holder.tgSalvarAgenda.setChecked(false);
			}

			// ToggleButton flips its state before this listener runs, so isChecked is already the
			// new state. Turning the toggle off passes removeEvento true and removes the event;
			// turning it on schedules it. The event is read from filteredEventos at click time,
			// and JSONExceptions are dropped.
			holder.tgSalvarAgenda.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Evento eve = getEvento(position);
					try {
						if(CheckHasLogin.Companion.hasLogin()){
							mEventoActivity.agendar(context, eve, !holder.tgSalvarAgenda.isChecked(),false);
						}else{
							context.startActivity(new Intent(context, LoginActivity.class));
						}
					} catch (JSONException e) {

					}
				}
			});

			rowView.setEnabled(false);
		} else {
			String s = (String) obj;
			holder.tvTitulo.setText(s);

			rowView.setEnabled(false);
		}
		return rowView;
	}

	/**
	 * Replaces both lists with the new one and drops any filtered view. The settings held in
	 * mFilter remain and apply on the next filter call.
	 */
	public void setDataSet(ArrayList<Object> list) {
		this.originalEventos = list;
		this.filteredEventos = this.originalEventos;
	}

	@Override
	public ItemFilter getFilter() {
		return mFilter;
	}

	/**
	 * Holds the criteria, set through the setters before filter() is called. A null or -1 switches
	 * a criterion off, and the settings persist between calls.
	 */
	public class ItemFilter extends Filter {
		private String nomePolo = null;
		private String eventoType = null;
		private int periodoDia = -1;
		private int qtdPessoa = -1;
		private Date data = null;


		/**
		 * Maps the hour to a period: 4 to 12 gives 0, 13 to 17 gives 1, and 18 to 3 gives 2. Hour
		 * 12 is caught by the first test, so 12:30 is period 0.
		 */
		private int getPeriod(Date data) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(data);
			int hor = cal.get(Calendar.HOUR_OF_DAY);
			if (hor >= 4 && hor <= 12) {
				return 0;
			}

			if (hor >= 12 && hor <= 17) {
				return 1;
			}

			return 2;
		}

		public Date getData() {
			return data;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Runs on the filter's worker thread. Matching is case-insensitive containment, so an
			// empty constraint passes every event.
			String filterString = constraint.toString().toLowerCase(Locale.US);

			FilterResults results = new FilterResults();
			final List<Object> list = originalEventos;

			int count = list.size();

			String filterableString;
			Evento evento;
			Object obj;
			ArrayList<Evento> listFilter = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				obj = list.get(i);
				// Header Strings are dropped here and rebuilt at the end from the events that
				// remain.
				if (obj instanceof String) {
					continue;
				}

				evento = (Evento) obj;

				// The type must match exactly; the venue name ignores case and surrounding spaces.
				if (eventoType != null && !evento.getTipo().equals(eventoType)) {
					continue;
				}

				if (nomePolo != null && !evento.getLocal().getTitulo().trim().equalsIgnoreCase(nomePolo.trim())) {
					continue;
				}

				// Without a chosen day, this branch runs the same text, period and audience tests
				// as the day branch below.
				if (data == null) {
					filterableString = evento.getTitulo();
					String loc = evento.getLocal().getTitulo();
					String tipo = evento.getTipo();

					if (!filterableString.toLowerCase(Locale.US).contains(filterString) && !loc.toLowerCase(Locale.US).contains(filterString) && !tipo.toLowerCase(Locale.US).contains(filterString)) {
						continue;
					}

					// a chosen period of the day takes precedence over the audience filter
					if (periodoDia != -1) {
						if (getPeriod(evento.getData()) == periodoDia) {
							listFilter.add(evento);
						}
						continue;
					}

					if ((qtdPessoa != -1)) {
						// Audience is parsed as an int, with 10000 as the threshold. A non-numeric
						// value such as "null" (no estimate) is in neither group.
						if (qtdPessoa == 1 && evento.getAudience().matches("\\d+") && Integer.parseInt(evento.getAudience()) >= 10000) {
							listFilter.add(evento);
						} else if (qtdPessoa == 0 && evento.getAudience().matches("\\d+") && Integer.parseInt(evento.getAudience()) < 10000) {
							listFilter.add(evento);
						}
						continue;
					}

					listFilter.add(evento);
				} else {

					Date d = evento.getData();
					Calendar cal = Calendar.getInstance();
					Calendar calFiltro = Calendar.getInstance();
					// shift by 5 hours so that late-night events count for the previous day. The
					// event's own Date is left as it is. For example, 02:00 on 10 Feb counts as 9 Feb.
					cal.setTimeInMillis(d.getTime() - 18_000_000);
					calFiltro.setTime(data);

					// Only DAY_OF_YEAR is compared, with the event time shifted and the filter
					// date not. An event at 04:59 therefore counts for the previous day, and one
					// at 05:00 counts for its own.
					if (cal.get(Calendar.DAY_OF_YEAR) != calFiltro.get(Calendar.DAY_OF_YEAR)) {
						continue;
					}

					filterableString = evento.getTitulo();
					String loc = evento.getLocal().getTitulo();
					String tipo = evento.getTipo();

					if (!filterableString.toLowerCase(Locale.US).contains(filterString) && !loc.toLowerCase(Locale.US).contains(filterString) && !tipo.toLowerCase(Locale.US).contains(filterString)) {
						continue;
					}
					// The period is checked before the audience: the first criterion that is set
					// decides, and the later one is not checked.
					if (periodoDia != -1) {
						if (getPeriod(evento.getData()) == periodoDia) {
							listFilter.add(evento);
						}
						continue;
					}

					if ((qtdPessoa != -1)) {
						if (qtdPessoa == 1 && evento.getAudience().matches("\\d+") && Integer.parseInt(evento.getAudience()) >= 10000) {
							listFilter.add(evento);
						} else if (qtdPessoa == 0 && evento.getAudience().matches("\\d+") && Integer.parseInt(evento.getAudience()) < 10000) {
							listFilter.add(evento);
						}
						continue;
					}
					listFilter.add(evento);
				}
			}

			// insertHeaders turns the matched events back into a list of headers and events.
			ArrayList<Object> finalList = Repository.instance.insertHeaders(listFilter);

			results.values = finalList;
			results.count = finalList.size();

			return results;
		}

		public void setData(Date data) {
			this.data = data;
		}

		public void setEventoType(String eventoType) {
			this.eventoType = eventoType;
		}

		public void setNomoPolo(String nomePolo) {
			this.nomePolo = nomePolo;
		}

		public void setPeriodoDia(int periodoDia) {
			this.periodoDia = periodoDia;
		}

		public void setQtdPessoa(int qtdPessoa) {
			this.qtdPessoa = qtdPessoa;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread: the shown list switches to the result and the view redraws.
			filteredEventos = (ArrayList<Object>) results.values;
			notifyDataSetChanged();
		}

	}
}
