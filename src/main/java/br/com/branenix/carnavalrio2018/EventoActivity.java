/*
 * Shows one event passed in the launching Intent, lets the user add it to or remove it from their
 * agenda, and places its venue on a map. onCreate fills the views through setDados, which wires
 * the agenda toggle to agendar and starts the map permission check. A location grant leads to
 * getMapAsync and then onMapReady. agendar keeps three records in step: the Repository's agenda, a
 * comma-separated "agenda" field inside the user JSON stored by PreferenceManager (which is also
 * sent to the server), and an AlarmManager reminder keyed by the event id. Permission replies come
 * back through onRequestPermissionsResult under code 100 for the phone call and 200 for location.
 */
package br.com.branenix.carnavalrio2018;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import br.com.branenix.carnavalrio2018.modelo.Evento;
import br.com.branenix.carnavalrio2018.repositorio.HttpCallback;
import br.com.branenix.carnavalrio2018.repositorio.Network;
import br.com.branenix.carnavalrio2018.repositorio.Repository;
import br.com.branenix.carnavalrio2018.util.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EventoActivity extends AppCompatActivity implements OnMapReadyCallback {
	/**
	 * Formats the event date as the weekday followed by two-digit day/month; formaterHora gives
	 * the 24-hour time, such as "21:30".
	 */
	private SimpleDateFormat	formaterDia	= new SimpleDateFormat("EEE, dd/MM", Locale.getDefault());
	private SimpleDateFormat	formaterHora	= new SimpleDateFormat("HH:mm", Locale.getDefault());

	/**
	 * Loaded from assets in onCreate: face goes on titles and labels, faceRegular on values.
	 */
	private Typeface			face, faceRegular;
	private String				title;
	/**
	 * Deserialized from the "Evento" extra. When it is absent, setDados leaves the layout unfilled
	 * and the map is never requested.
	 */
	private Evento				evento;
	private GoogleMap			map;
	/**
	 * Set by agendar on each call; the PendingIntent built there is the one scheduled or
	 * cancelled.
	 */
	private AlarmManager		alarmMgr;
	private PendingIntent		alarmIntent;
	/**
	 * Parsed again from the stored preference string at the start of each agendar call; its
	 * "agenda" field holds the scheduled event ids.
	 */
	private JSONObject jsonUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evento);
		face = Typeface.createFromAsset(getAssets(), "fonts/SimplonBP-Light.ttf");
		faceRegular = Typeface.createFromAsset(getAssets(), "fonts/SimplonBP-Regular.ttf");
		evento = (Evento) getIntent().getSerializableExtra("Evento");
		title = getIntent().getStringExtra("Titulo");
		// setDados runs before createActionBar; both only read views from the layout set just
		// above.
		setDados();
		createActionBar();

	}

	/**
	 * Schedules a reminder broadcast to AlarmReceiver at the calendar's time. The request code is
	 * the event id, so each event maps to one PendingIntent, and FLAG_UPDATE_CURRENT replaces the
	 * extras of an existing one. From Lollipop on, setAlarmClock fires exactly and is shown to the
	 * user as an alarm clock; earlier versions use setExact with RTC_WAKEUP.
	 */
	private void addAlarm(Context context, Calendar calendar, Evento evento) {

		Log.d("ALARM", "Scheduling alarm ");

		Intent alarmIntent = new Intent(this, AlarmReceiver.class);
		alarmIntent.putExtra("titulo", getResources().getString(R.string.lembrete));
		alarmIntent.putExtra("mensagem", getResources().getString(R.string.o_evento) + " " + evento.getTitulo() + " " + getResources().getString(R.string.comeca_em));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, evento.getId(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent);
					alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);

				} else {
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				}

			}
		} catch (SecurityException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String stackTrace = e.getMessage() + "\n" + sw.toString(); // stack trace as a string
			e.printStackTrace();

		} catch (Exception e) {
			Toast.makeText(this, "Erro geral", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Request code 100 is answered in onRequestPermissionsResult, which calls this method again
	 * once CALL_PHONE is granted, so the call is placed on that second pass. Before Marshmallow
	 * the permission comes from the manifest and the call starts at once.
	 */
	private void callPolice() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.CALL_PHONE},
					100);
		} else {
			// ACTION_CALL dials 190 directly, without stopping at the dialer screen.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:190"));
			startActivity(intent);
		}
	}

	/**
	 * Custom header with the fixed "evento" text and a back image that closes the activity.
	 */
	private void createActionBar() {
		TextView tvTitle = findViewById(R.id.textView);
		tvTitle.setText(getResources().getText(R.string.evento));
		tvTitle.setTypeface(face);

		ImageView ivBack = findViewById(R.id.imageViewEventoActivity);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}



	/**
	 * Posts the comma-separated agenda through Network.requestUpdateUser. Neither callback acts on
	 * the reply, so the local agenda stays as saved whatever the server answers.
	 */
	private void sendDataAgendaService(String agenda) {
		final Network network = new Network();

		network.requestUpdateUser(agenda, new HttpCallback() {
			@Override
			public void onSuccess(String result) {

			}

			@Override
			public void onFailure(String message, Throwable error) {

			}
		});
	}


	/**
	 * Fills every view from evento, sets the agenda toggle and its listener, then starts the map
	 * through checkPermissionMap.
	 */
	private void setDados() {
		if (evento != null) {
			setTitle(title);
			TextView titulo = findViewById(R.id.textViewTitulo);
			titulo.setText(evento.getTitulo());
			titulo.setTypeface(face);

			TextView dia = findViewById(R.id.textViewDia);
			String d = formaterDia.format(evento.getData());
			dia.setText(d);
			dia.setTypeface(face);

			TextView nomePolo = findViewById(R.id.textViewNomePolo);
			nomePolo.setText(evento.getLocal().getTitulo());
			nomePolo.setTypeface(face);

			TextView enderecoTitulo = findViewById(R.id.textViewEnderecoTitulo);
			enderecoTitulo.setTypeface(face);

			TextView endereco = findViewById(R.id.textViewEnderecoInicial);
			String end = evento.getEndereco();
			endereco.setText(end);
			endereco.setTypeface(faceRegular);

			TextView textViewEstimatedPublic = findViewById(R.id.textView7);
			textViewEstimatedPublic.setTypeface(face);
			TextView estimatedPublic = findViewById(R.id.textViewEstimatedPublic);
			estimatedPublic.setTypeface(faceRegular);
			// An audience equal to the literal text "null" hides the whole public-estimate row.
			if(evento.getAudience().equals("null")){
				findViewById(R.id.layoutPublic).setVisibility(View.GONE);
			}else{
				findViewById(R.id.layoutPublic).setVisibility(View.VISIBLE);
				estimatedPublic.setText(evento.getAudience());
			}
			TextView textViewEndTime = findViewById(R.id.txtEndTime);
			textViewEndTime.setTypeface(face);
			TextView endingTime = findViewById(R.id.textViewEndTime);
			endingTime.setTypeface(faceRegular);
			endingTime.setText(formaterHora.format(evento.getData()));


			TextView txOficial = findViewById(R.id.textView4);
			txOficial.setTypeface(face);
			TextView oficial = findViewById(R.id.textViewParadeTime);
			oficial.setTypeface(faceRegular);
			oficial.setText(evento.getEndTime());

			TextView horario = findViewById(R.id.textViewHorario);
			horario.setText(evento.getParadeTime());
			horario.setTypeface(face);


			TextView descricao = findViewById(R.id.textViewEndereco);
			descricao.setTypeface(faceRegular);
			descricao.setText(evento.getDescricao());

			ToggleButton salvarAgenda = findViewById(R.id.buttonSalvarAgenda);
			// The toggle starts unchecked when the Repository already lists the event as
			// scheduled, and checked otherwise.
			if (Repository.instance.isAgendado(evento.getId())) {
				salvarAgenda.setChecked(false);
			} else {
				salvarAgenda.setChecked(true);
			}

			// The new checked state is passed to agendar as removeEvento: becoming checked takes
			// the removal branch, becoming unchecked schedules. A JSONException from agendar is
			// dropped.
			salvarAgenda.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						agendar(getApplicationContext(),evento,isChecked,true);
					} catch (JSONException e) {

					}
				}
			});

			checkPermissionMap();

		}
	}

	/**
	 * Adds or removes one event in the user's agenda. With removeEvento true it removes the event
	 * from the Repository and from the stored list, then cancels its reminder. With false it
	 * schedules a reminder and adds the event to both lists. Either way the new list is saved to
	 * preferences and sent to the server. mudaNome controls whether this activity's own button
	 * label is changed, so callers without this layout pass false. getString throws JSONException
	 * when the user JSON has no "agenda" field.
	 */
	public void agendar(Context context, Evento eve, boolean removeEvento, boolean mudaNome) throws JSONException {
		try {
			jsonUser = new JSONObject(PreferenceManager.getStringPrefs());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (removeEvento) {
			Repository.instance.removerAgenda(eve);
			// Splits the stored list on commas into ids, for example "3,7,3,9" into four items.
			ArrayList<String> itemsAgenda = new ArrayList<String>(Arrays.asList(jsonUser.getString("agenda").split(",")));
			StringBuilder agenda = new StringBuilder();

			// A removal shifts later items left, so i steps back to check the item that took its
			// place. Every copy of the id goes.
			for (int i = 0; i < itemsAgenda.size(); i++) {
				if (itemsAgenda.get(i).equals("" + eve.getId())) {
					itemsAgenda.remove(itemsAgenda.get(i));
					i--;
				}
			}

			// Rebuilds the list with a comma before each non-empty id, so "3,7,3,9" without 3
			// becomes ",7,9". The empty first item that this leading comma produces is skipped
			// when the list is read back.
			for (int i = 0; i < itemsAgenda.size(); i++) {
				if(!itemsAgenda.get(i).equals("")){
					agenda.append("," + itemsAgenda.get(i));
				}
			}
			jsonUser.put("agenda", agenda);
			PreferenceManager.setStringPrefs(jsonUser.toString());
			sendDataAgendaService(jsonUser.getString("agenda"));
			// The cancel only finds the scheduled alarm when the PendingIntent matches: same
			// AlarmReceiver target and the event id as request code. Extras take no part in that
			// match.
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.putExtra("titulo", context.getResources().getString(R.string.lembrete));
			intent.putExtra("mensagem", context.getResources().getString(R.string.o_evento) + " " + eve.getTitulo() + " " + context.getResources().getString(R.string.comeca_em));
			alarmIntent = PendingIntent.getBroadcast(context, eve.getId(), intent, 0);
			alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(alarmIntent);
			if(mudaNome==true){
				Button salvarAgenda = findViewById(R.id.buttonSalvarAgenda);

				salvarAgenda.setText("Salvar na Agenda");
			}

		} else {
			Date data = eve.getData();
			// Past start times are refused. Within 28,800,000 ms (8 hours) of the start, the event
			// counts as in progress. For example, 3 hours after the start gives the "already
			// started" message and 9 hours gives "already happened". Neither case changes the
			// agenda.
			if (data.getTime() < System.currentTimeMillis()) {
				if (System.currentTimeMillis() - data.getTime() <= 28_800_000) {
					Toast.makeText(context, R.string.evento_ja_comecou, Toast.LENGTH_SHORT).show();
					return;
				}

				Toast.makeText(context, R.string.evento_ja_aconteceu, Toast.LENGTH_SHORT).show();
				return;
			}
			alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.putExtra("titulo", context.getResources().getString(R.string.lembrete));
			intent.putExtra("mensagem", context.getResources().getString(R.string.o_evento) + " " + eve.getTitulo() + " " + context.getResources().getString(R.string.comeca_em));
			alarmIntent = PendingIntent.getBroadcast(context, eve.getId(), intent, 0);
			Calendar calendar = Calendar.getInstance(Locale.getDefault());

			// Counted from the event's start: 45 min before it, as the reminder's message says.
			calendar.setTimeInMillis(data.getTime() - 2_700_000);
			// set with RTC_WAKEUP wakes the device at that wall-clock time, though from KitKat on
			// the system may deliver it later to batch alarms.
			alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);

			Toast.makeText(context, R.string.evento_agendado, Toast.LENGTH_SHORT).show();
			if(mudaNome==true){
				Button salvarAgenda = findViewById(R.id.buttonSalvarAgenda);

				salvarAgenda.setText("Salvo na Galeria");
			}
			Repository.instance.inserirAgenda(eve);
			// Appends ",id" to an existing list, for example "5" plus event 7 gives "5,7". An
			// empty or "null" list starts over with the id alone.
			if (jsonUser.getString("agenda") != null && !jsonUser.getString("agenda").equals("") && !jsonUser.getString("agenda").equals("null")) {
				String agendaAux = jsonUser.getString("agenda") + "," + eve.getId();
				jsonUser.put("agenda", agendaAux);
			} else {
				jsonUser.put("agenda", eve.getId());
			}
			PreferenceManager.setStringPrefs(jsonUser.toString());
			sendDataAgendaService(jsonUser.getString("agenda"));
		}
	}


	/**
	 * Either location grant is enough to show the map; the request goes out only when both are
	 * missing. getMapAsync later calls onMapReady on this activity.
	 */
	public void checkPermissionMap() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
					200);
		} else {
			MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.fragmentMaps);
			mapFragment.getMapAsync(this);
		}
	}

	/**
	 * Opens a maps app with a geo URI that searches the event's coordinates, labelled with the
	 * venue title. It starts only when some app resolves the intent, since startActivity would
	 * throw otherwise.
	 */
	public void comoChegar(View view) {
		if (evento != null) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse("geo:0,0?q=" + evento.getLat() + "," + evento.getLng() + "(" + evento.getLocal().getTitulo() + ")"));
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			}
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		// The marker uses the coordinates of evento.getLocal(), while comoChegar uses the event's
		// own getLat and getLng.
		LatLng loc = new LatLng(evento.getLocal().getLat(), evento.getLocal().getLng());

		map.addMarker(new MarkerOptions()
				.position(loc) //setting position
				.title(evento.getLocal().getTitulo()) //Adding a title
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_localizacao))
		);
		// Jumps to zoom 10 on the venue, then animates to zoom 15 over 2000 ms.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 10));
		map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 200: {
				// Either grant is enough, as in checkPermissionMap, so a coarse-only grant loads
				// the map too.
				if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
					checkPermissionMap();
				}
				break;
			}
			// Code 100 comes from callPolice with a single permission, so one granted result
			// places the call.
			case 100: {
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					callPolice();
				}
				if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					checkPermissionMap();
				}
				break;
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
