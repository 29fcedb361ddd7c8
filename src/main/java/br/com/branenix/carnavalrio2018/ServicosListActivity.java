/*
 * Shows the services of the type passed in the "tipoServico" extra as a filterable list, and on a
 * tap either dials the service or opens its detail screen. onCreate first checks location
 * permission. If permission is held, it registers for GPS updates, takes the passive provider's
 * last fix and builds the list at once. If not, on API 23 and later it asks with code 123, and the
 * list is built only in the reply. Types that use location get a list built with the last fix; the
 * others get one without it. The search field refilters the adapter on every change. Request codes
 * 100, 101 and 123 are all answered in onRequestPermissionsResult.
 */
package br.com.branenix.carnavalrio2018;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import br.com.branenix.carnavalrio2018.modelo.Servico;
import br.com.branenix.carnavalrio2018.modelo.TiposServicos;
import br.com.branenix.carnavalrio2018.repositorio.Repository;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class ServicosListActivity extends Activity implements AdapterView.OnItemClickListener, LocationListener {

	/**
	 * Filtra a lista de serviços conforme o texto digitado
	 *
	 */
	private class Watcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every change refilters from the adapter's full list, so deleting characters widens
			// the results again. While the location answer is pending there is no list yet.
			if (adapter != null) adapter.getFilter().filter(s.toString());
		}

		@Override
		public void afterTextChanged(Editable s) {}	
		
	}	
	
    /**
     * Null until the list is built, which can wait for the reply to request 123; the Watcher and
     * onResume check for that.
     */
    private ServicosListViewAdapter adapter;
    
    private TiposServicos tipoServico;
    Typeface lightTypeface;
    Typeface boldTypeface;
    /**
     * Last fix from the passive provider, read just before each list build; onLocationChanged
     * leaves it untouched.
     */
    Location lastLocation;
    private EditText filter;
    private LocationManager mLocationManager;
    // The phone of the service tapped while CALL_PHONE was missing; request 101 dials it.
    private String phoneToCall;
    
    /**
     * Same permission flow as in the type screen: when CALL_PHONE is missing, it asks with code
     * 100 and dials from the reply.
     */
    private void callPolice() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (this.checkSelfPermission(Manifest.permission.CALL_PHONE)  != PackageManager.PERMISSION_GRANTED) {
				this.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
			} else {			
			    String uri = "tel:190" ;
			    Intent intent = new Intent(Intent.ACTION_CALL);
			    intent.setData(Uri.parse(uri));
			    startActivity(intent);				
			}
		} else {
		    String uri = "tel:190" ;
		    Intent intent = new Intent(Intent.ACTION_CALL);
		    intent.setData(Uri.parse(uri));
		    startActivity(intent);			
		}		
    }
    
	private void createActionBar() {
		TextView textViewTitle;
        
		textViewTitle = this.findViewById(R.id.txtTitle);
    	textViewTitle.setTypeface(lightTypeface);
		textViewTitle.setText(this.getResources().getText(R.string.title_activity_servicos_list));
		ImageView imgBack = this.findViewById(R.id.img_back);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	/**
	 * Returns null and leaves the ListView without an adapter when no list was produced; otherwise
	 * this activity becomes the item click listener.
	 */
	private ServicosListViewAdapter createGridView(ArrayList<Object> servicos) {
		if (servicos == null) return null;
		
		ListView mGridView = this.findViewById(R.id.list_view_servicos);
		ServicosListViewAdapter adapter = new ServicosListViewAdapter(this.getBaseContext(), servicos);
		
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(this);		
		
		return adapter;
	}

	private ServicosListViewAdapter createServicosListView() {		
		ArrayList<Servico> servicos = Repository.instance.getServicos(this.tipoServico);	
		ArrayList<Object> servicosAux;
		
		// A has_location value of 0 means the headers are built without location. Otherwise the
		// last fix is passed in when there is one; with no fix, a toast reports that location is
		// off and the plain list is used.
		if (this.tipoServico.getHas_location() == 0) {
			servicosAux = Repository.instance.insertHeadersServicos(servicos);
		} else if (lastLocation != null ) {
			servicosAux = Repository.instance.insertHeadersServicos(servicos, this.lastLocation);
		} else  {
			Toast.makeText(this, R.string.localizacao_desligada, Toast.LENGTH_SHORT).show();
			servicosAux = Repository.instance.insertHeadersServicos(servicos);
		}
		return this.createGridView(servicosAux);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicos_list);
        lightTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/SimplonBP-Light.ttf");
        boldTypeface  = Typeface.createFromAsset(this.getAssets(), "fonts/SimplonBP-Bold.ttf");
        // Read before anything else that needs the type; both the list build and the title below
        // depend on it.
        this.tipoServico = (TiposServicos)this.getIntent().getSerializableExtra("tipoServico");
        
        mLocationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
		// The list is built here only if fine or coarse location is already granted. Before API 23
		// both come with the install, so this branch runs; from API 23 on, a missing grant defers
		// the list to request 123.
		if ( (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)  != PackageManager.PERMISSION_GRANTED )
				&& (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)  != PackageManager.PERMISSION_GRANTED )) {	
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
					}
				} else {
					// Updates come at most every 600000 ms (10 minutes) or every 10 m of movement;
					// the first list uses the passive provider's cached fix, which may be null.
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 600000, 10, this);
					lastLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					adapter = createServicosListView();
				}         

		// The search field is wired even while the list is pending, which is why the Watcher
		// checks for a null adapter.
		filter = this.findViewById(R.id.editTextBusca);
		filter.addTextChangedListener(new Watcher());
		
		this.createActionBar();
		
		TextView txtTitleService = this.findViewById(R.id.txtTitleService);
		txtTitleService.setText(this.tipoServico.getTitle());
		txtTitleService.setTypeface(boldTypeface);
	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Servico servicoAux;
        TiposServicos tiposServicosAux;
        
		// getServico returns null for header rows, so taps on section titles do nothing.
		servicoAux = this.adapter.getServico(position);
		if (servicoAux != null) {
			tiposServicosAux = Repository.instance.getTipoServicos(servicoAux);
		
			if (servicoAux != null && tiposServicosAux != null) {
				// Types with the flag set to 1 dial the service's first phone number directly; all
				// others open the detail screen. Dialing needs CALL_PHONE, and when it is missing
				// the request uses code 101, whose grant dials the service.
				if (tiposServicosAux.getPhone_call_on_select() == 1) {
				
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (this.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
							// Saved because the reply to request 101 arrives in a separate
							// callback and must know which number to dial.
							phoneToCall = servicoAux.getPhone1();
							this.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 101);
						} else {			
							String uri = "tel:" + servicoAux.getPhone1() ;
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri.parse(uri));
							startActivity(intent);				
						}
					} else {
						String uri = "tel:" + servicoAux.getPhone1() ;
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse(uri));
						startActivity(intent);			
					}
			        
				} else {
	        		
					// The detail screen gets the service under "Servico" and this activity's title
					// under "titulo".
					Intent intent = new Intent(this, ServiceDetailActivity.class);
					intent.putExtra("Servico", servicoAux);
					intent.putExtra("titulo", this.getTitle());
		        
					this.startActivity(intent);
				}				
				
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 100: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.callPolice();
			} 
			return;
		}
		// Dials the number that onItemClick stored in phoneToCall before asking for CALL_PHONE.
		case 101: {
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + phoneToCall));
				startActivity(intent);
			}
			return;
		}
		// Either answer builds the list. A grant also starts location as in onCreate; a denial
		// shows a toast and builds without a fix, so types that use location fall back to the
		// plain list.
		case 123: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.i("DIALOG", "aceita");
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 600000, 10, this);
				lastLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				adapter = createServicosListView();
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, getResources().getString(R.string.title_permissions), Toast.LENGTH_SHORT).show();
				adapter = createServicosListView();
				Log.i("DIALOG", "negada");
			}
			return;
		}
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Redraws the rows on return from a detail screen or a call, when the list already exists.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} 
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The updates asked for in onCreate or on request 123 end with the screen.
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {	
	}

	@Override
	public void onProviderDisabled(String provider) {	
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
