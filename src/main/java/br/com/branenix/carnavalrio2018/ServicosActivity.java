/*
 * Builds a screen with one tappable text row per service type from the shared repository, and
 * opens the service list for the tapped type. onCreate sets the layout and font and wires the
 * title bar. It then loads the type list before creating the rows, because both
 * createServicesButtons and onClick read that list. Each row's TextView takes its type's id as its
 * view id, which is how onClick maps a tap back to a type. A CALL_PHONE permission flow with
 * request code 100 dials a fixed number once permission is granted.
 */
package br.com.branenix.carnavalrio2018;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.branenix.carnavalrio2018.modelo.TiposServicos;
import br.com.branenix.carnavalrio2018.repositorio.Repository;

import java.util.ArrayList;

public class ServicosActivity extends Activity implements View.OnClickListener {
	/**
	 * Filled once in onCreate; its order sets the row order, and onClick searches it by id.
	 */
	private ArrayList<TiposServicos> tiposServicosList;
	
	Typeface lightTypeface;
	
	/**
	 * From API 23 on, CALL_PHONE must be granted at run time: when it is missing this only asks
	 * with code 100, and the call happens later in onRequestPermissionsResult; older versions
	 * grant it at install and dial at once.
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
		// The back image simply closes this screen and returns to the previous one.
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
	}
    
	@SuppressLint("RtlHardcoded")
	private void createServicesButtons() {
		LinearLayout mLinearLayout;
		LinearLayout.LayoutParams params;
		TextView txtTipo;
		View viewAux;
		TiposServicos t;
		
		mLinearLayout= this.findViewById(R.id.buttonsLayout);
		
		for (int x = 0; x < this.tiposServicosList.size(); x++) {
			t = this.tiposServicosList.get(x);
			
			// Inflated with no parent and appended in list order, so rows appear in the same order
			// as tiposServicosList.
			viewAux = LayoutInflater.from(this).inflate(R.layout.layout_utilits, null, false);
			mLinearLayout.addView(viewAux);
			txtTipo = viewAux.findViewById(R.id.titleText);
			txtTipo.setText(t.getTitle());
			txtTipo.setTypeface(lightTypeface);
			// The type id becomes the view id so onClick can find the type; if two types share an
			// id, the first one in the list wins.
			txtTipo.setId(t.getId());
			txtTipo.setOnClickListener(this);
		}
		
		// CASO a lista ultrapasse a tela. 
		{
			// After the last row, a blank view 60 dp tall is added to the layout as extra space at
			// the bottom.
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					this.dpsToPixels(60));
			
			viewAux = new View(this);
			viewAux.setLayoutParams(params);

			mLinearLayout.addView(viewAux);			
		}
		
	}
	
	/**
	 * Converts dp to pixels with the display density and truncates the result: at density 2.0, 60
	 * dp gives 120 px, and at 1.5 it gives 90 px.
	 */
	private int dpsToPixels(int dps) {
		Resources r = this.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());		
        return px;
	}	
	
	/**
	 * Processa o clique dado. O clique só pode ser dado nos botões. 
	 */
	@Override
	public void onClick(View v) {
		int id;
		TiposServicos t;
		
		// Only the row TextViews register this activity as their listener, so any other view is
		// ignored.
		if (!(v instanceof TextView)) return;
		
		id = v.getId();
		t = null;
		// Linear search that stops at the first type whose id equals the tapped view's id.
		for (int x = 0; t == null && x < this.tiposServicosList.size(); x++) {
			if (this.tiposServicosList.get(x).getId() == id) {
				t = this.tiposServicosList.get(x);
			}
		}
		
		Intent intent = new Intent(this, ServicosListActivity.class);
		// With REORDER_TO_FRONT, an existing ServicosListActivity in the task is brought forward
		// instead of a new one being created.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("tipoServico", t);
		this.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicos);    
        this.lightTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/SimplonBP-Light.ttf");
        
        this.createActionBar();
        
        // Must run before createServicesButtons, which iterates this list.
        tiposServicosList = Repository.instance.getListaTiposServicos();
        this.createServicesButtons();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		
		switch (requestCode) {
		// Code 100 answers the CALL_PHONE request from callPolice; on a grant it calls callPolice
		// again, which now passes the check and dials.
		case 100: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.callPolice();
			} 
			return;
		}

		}
	}
	
	@Override
	protected void onResume() { super.onResume();}
	
	@Override
	protected void onStop() { super.onStop();}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
}
