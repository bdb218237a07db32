/*
 * Shows a chart of the 24 hourly electricity prices of one chosen day, fetched as JSON from a
 * public prices API, with seven earlier days drawn as extra lines behind it. The chosen date lives
 * as dd/MM/yyyy text in edData. The date picker and the previous/next buttons rewrite that text
 * and then start two background tasks, one for the day and one for the earlier days, whose results
 * land in the shared arrays valors and anteriors. PintaGrafic clears the plot and draws valors,
 * while PintaGraficAnterior adds one earlier day per call, so the day has to be drawn before its
 * earlier days. The arrays and date survive recreation through the saved-state bundle, the day's
 * prices and extreme hours are handed to the calculator screen, and a custom formatter and
 * renderer label only the extreme points of the day series.
 */
package com.garvonia.ElectriEuro;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.androidplot.ui.SeriesRenderer;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all screen state in fields shared by the click handlers, the two fetch tasks and the
 * drawing methods; only the HTTP calls in doInBackground run off the UI thread, everything else
 * runs on it.
 */
public class MainActivity extends AppCompatActivity {

    // referència als objectes de la pàgina
    private LinearLayout fons;
    private XYPlot plot;
    private EditText edData;
    private TextView txtMin;
    private TextView txtMax;
    private TextView txtRang;
    private Button btnData;
    private Button btnLeft;
    private Button btnRight;

    /**
     * Rebuilt every time the date dialog is shown, so it always starts on the current date with
     * fresh limits.
     */
    DatePickerDialog picker;

    /**
     * Set to 1 whenever a fetch returns a non-null response and read back from saved state; the
     * value that gets saved is derived from valors[0] instead, see onSaveInstanceState.
     */
    private int dades = 0; // 0 si no hi ha dades, 1 si si
    private boolean mPermis; // per saber si tenim permis Internet
    /**
     * Index is the hour 0 to 23, values as received from the API; display code divides by 1000.
     * Every day fetch zeroes it first, and a zero in slot 0 means there is nothing to save.
     */
    Number[] valors = {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0}; // valors del dia
    /**
     * Shape [7][24]; row j holds the day 8 - j days before the chosen date, so row 0 is eight days
     * back and row 6 two days back. Each earlier-days fetch and each restore allocates a new
     * array.
     */
    Number[][] anteriors; // valors dels dies anteriors al dia indicat
    ProgressBar pb; // per la barra de progrés
    /**
     * Starting values for the price search in PintaGrafic: any price up to 999999 replaces MINIM
     * and any price from 0 up replaces MAXIM.
     */
    private final int MINIM = 999999;
    private final int MAXIM = 0;
    /**
     * 99 means no chart has been drawn; the calculator button checks for a value below 24 before
     * it indexes valors with these.
     */
    private int indexmin = 99;
    private int indexmax = 99;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView adds content, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // si es agafa aquesta propietat del tema, dona errors
        // Initialize the mobile ads SDK.
        MobileAds.initialize(this.getApplicationContext(),"YOUR_ADMOB_APP_ID");
        List<String> testDeviceIds = Arrays.asList("YOUR_TEST_DEVICE_ID");
        // Registers test devices with the ads SDK before the layout and the banner request below
        // are created.
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        setContentView(R.layout.activity_main);
        // Load an ad into the AdMob banner view.
        AdView adView = findViewById(R.id.adView);
        // Network extras limit the banner to content rated G.
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        adView.loadAd(adRequest);
        // ----------------------------------------------------------------------------------
        fons = findViewById(R.id.fons);
        // Light grey background, 238 on each channel.
        fons.setBackgroundColor(Color.rgb(238,238,238));
        plot = findViewById(R.id.plot);
        // Kept hidden until a fetch or a restore succeeds in drawing it.
        plot.setVisibility(View.GONE);
        edData = findViewById(R.id.data);
        btnData = findViewById(R.id.btnData);
        btnData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog();
            }
        });
        btnLeft = findViewById(R.id.btnLeft);
        btnRight = findViewById(R.id.btnRight);
        // Hidden by default; the date checks further down set the real visibility.
        btnRight.setVisibility(View.INVISIBLE);
        pb = findViewById(R.id.progressBar);
        pb.setVisibility(View.GONE);
        txtMin = findViewById(R.id.lblmin);
        txtMax = findViewById(R.id.lblmax);
        txtRang = findViewById(R.id.lblrang);

        txtMin.setText(getResources().getText(R.string.preu_minim));
        txtMax.setText(getResources().getText(R.string.preu_maxim));
        txtRang.setText(getResources().getText(R.string.diferencia));

        // Checked before anything else because every path below ends in network fetches.
        boolean xarxa = isNetwork(getApplicationContext());
        // comprovem si tenim xarxa
        if (xarxa==false)
        {
            // si no tenim xarxa avisem i no fem res més
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            // Returning here also skips the permission check, the state restore, the first fetch
            // and the listeners for the previous, next, info and calculator buttons; only the date
            // button has its listener by now.
            return;
        }

        // Check if the INTERNET permission has been granted
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not available
            mPermis = false;
            // Runtime requests exist only from API 23 up; the answer comes back in
            // onRequestPermissionsResult with request code 0, which then starts the fetches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // comprovem les versions de Marmelo o superior
                requestPermissions(new String[]{Manifest.permission.INTERNET}, 0);
            }
        }
        else
        {
            mPermis = true;
        }

        // mirem si recuperem dades de l'estat anterior
        if (savedInstanceState!=null) // savedInstanceState es null quan es l'inici, sino ja ha estat alguna vegada
        {
            // Restore path: rebuilds the arrays from the bundle written by onSaveInstanceState and
            // redraws without hitting the network.
            dades = savedInstanceState.getInt("dades");
            String data = savedInstanceState.getString("data");
            // Only a complete dd/MM/yyyy string is parsed: characters 6 to 10 are the year, 3 to 5
            // the month, made zero-based with - 1, and 0 to 2 the day.
            if (data!=null && data.length()==10)
            {
                Calendar diax = Calendar.getInstance();
                diax.set(Integer.parseInt(data.substring(6,10)), Integer.parseInt(data.substring(3,5)) - 1,Integer.parseInt(data.substring(0,2)));
                // The day is compared at 20:20, so the forward button shows only once that time of
                // the shown day has passed: viewing today at 21:00 shows it, at 15:00 hides it.
                diax.set(Calendar.HOUR_OF_DAY, 20);
                diax.set(Calendar.MINUTE, 20);
                diax.set(Calendar.SECOND, 0);
                diax.set(Calendar.MILLISECOND, 0);
                Calendar avui = Calendar.getInstance();
                if (diax.getTime().before(avui.getTime())==true)
                {
                    btnRight.setVisibility(View.VISIBLE);
                }
                else
                    btnRight.setVisibility(View.INVISIBLE);
                // Arrays are read only when the saved state had data; the keys valor + i and
                // anterior + j + _ + i match the ones written on save.
                if (dades != 0) {
                    for (int i = 0; i < 24; i++) {
                        valors[i] = savedInstanceState.getDouble("valor" + String.valueOf(i));
                    }
                    if (anteriors == null)
                        anteriors = new Number[7][24];
                    for (int j = 0; j < 7; j++) {
                        for (int i = 0; i < 24; i++) {
                            anteriors[j][i] = savedInstanceState.getDouble("anterior" + String.valueOf(j) + "_" + String.valueOf(i));
                        }
                    }
                    edData.setText(data);
                    // ara pintem
                    if (PintaGrafic() == false) {
                        Toast.makeText(this, R.string.E_pintar, Toast.LENGTH_SHORT).show();
                        plot.setVisibility(View.GONE);
                    }
                    for (int j = 0; j < 7; j++)
                    {
                        PintaGraficAnterior(anteriors[j], j + 1);
                    }
                }
            }
        }
        else
        {
            // First start with no saved state: the shown date becomes today.
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int year = calendar.get(Calendar.YEAR);
            // At 20:00 or later the forward button is offered on first start.
            if (hour>19)
            {
                btnRight.setVisibility(View.VISIBLE);
            }
            else
                btnRight.setVisibility(View.INVISIBLE);
            // Calendar months are zero-based, hence + 1; twoDigits keeps the dd/MM/yyyy layout
            // that the substring parsing elsewhere relies on.
            edData.setText(twoDigits(day)+"/"+twoDigits(month+1)+"/"+year);
            // Without permission nothing is fetched here; a granted request triggers the fetches
            // from onRequestPermissionsResult instead.
            if (mPermis==true) {
                ConsultarDades();
                ConsultarAnteriors();
            }
        }

        // botó enrere un dia
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String data = edData.getText().toString();
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                Date date = null;
                try {
                    date = formatter.parse(data);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // The time is pinned to 20:20 before stepping, so the visibility check below uses
                // the same rule as the other date paths.
                calendar.set(Calendar.HOUR_OF_DAY, 20);
                calendar.set(Calendar.MINUTE, 20);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // Calendar arithmetic handles month and year boundaries, so stepping back from the
                // first of a month lands on the last day of the previous one.
                calendar.add(Calendar.DATE, -1);  // number of days to add
                int dia = calendar.get(Calendar.DAY_OF_MONTH);
                int mes = calendar.get(Calendar.MONTH);
                int any = calendar.get(Calendar.YEAR);
                edData.setText(twoDigits(dia)+"/"+twoDigits(mes+1)+"/"+any);
                Calendar avui = Calendar.getInstance();
                // Once the new date is earlier than today's 20:20 point, moving forward again is
                // allowed.
                if (calendar.getTime().before(avui.getTime())==true)
                {
                    btnRight.setVisibility(View.VISIBLE);
                }
                else
                    btnRight.setVisibility(View.INVISIBLE);
                if (mPermis==true) {
                    ConsultarDades();
                    ConsultarAnteriors();
                }
            }
        });
        // botó endavant un dia
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String data = edData.getText().toString();
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                Date date = null;
                try {
                    date = formatter.parse(data);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.HOUR_OF_DAY, 20);
                calendar.set(Calendar.MINUTE, 20);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // Same steps as the previous-day button, with one day added instead of removed.
                calendar.add(Calendar.DATE, 1);  // intentem avançar un dia
                int dia = calendar.get(Calendar.DAY_OF_MONTH);
                int mes = calendar.get(Calendar.MONTH);
                int any = calendar.get(Calendar.YEAR);
                edData.setText(twoDigits(dia)+"/"+twoDigits(mes+1)+"/"+any);
                Calendar avui = Calendar.getInstance();
                // Stepping forward onto a day whose 20:20 is still ahead hides the button, so the
                // user cannot go past the newest day this rule allows.
                if (calendar.getTime().before(avui.getTime())==true)
                {
                    btnRight.setVisibility(View.VISIBLE);
                }
                else
                    btnRight.setVisibility(View.INVISIBLE);
                if (mPermis==true) {
                    ConsultarDades();
                    ConsultarAnteriors();
                }
            }
        });
        // Opens the information screen; no data is passed.
        final Button btnInfo = findViewById(R.id.btnInfo);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Obre la pàgina d'informació
                Intent sintent = new Intent(getBaseContext(), InfoActivity.class);
                startActivity(sintent);
            }
        });
        final Button btnCalc = findViewById(R.id.btnCalc);
        btnCalc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Obre natiu calculadora
                Intent sintent = new Intent(getBaseContext(), CalculaActivity.class);
                // passem el valor min i max
                if (indexmin<24) {
                    Bundle b = new Bundle();
                    b.putDouble("min", valors[indexmin].doubleValue());
                    b.putDouble("max", valors[indexmax].doubleValue());
                    b.putInt("horamin", indexmin);
                    b.putInt("horamax", indexmax);
                    for (int i=0;i<24;i++)
                    {
                        b.putDouble("valor"+String.valueOf(i), valors[i].doubleValue());
                    }
                    sintent.putExtras(b);
                }
                startActivity(sintent);
            }
        });

    }

    @Override
    public void onDestroy(){ // reseteja quan es tancat (al seccions)
        // Clears the data flag when the activity is destroyed.
        dades = 0;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current state (dades, data, valors)
        if (valors[0].floatValue()>0) {
            outState.putInt("dades",1);
            outState.putString("data", edData.getText().toString());
            for (int i=0;i<24;i++)
            {
                outState.putDouble("valor"+String.valueOf(i), valors[i].doubleValue());
            }
            for (int j=0;j<7;j++)
            {
                for (int i = 0; i < 24; i++) {
                    // 168 entries, one per earlier day and hour, read back by the loops in
                    // onCreate.
                    outState.putDouble("anterior"+String.valueOf(j)+"_"+String.valueOf(i), anteriors[j][i].doubleValue());
                }
            }
        }
        else
            outState.putInt("dades",0);
    }

    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 0 is the one used by requestPermissions in onCreate.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    mPermis = true;
                    ConsultarDades();
                    ConsultarAnteriors();
                    return;
                } else {
                    // permission denied, boo! Disable the functionality that depends on internet
                    mPermis = false;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permis_internet), Toast.LENGTH_SHORT).show();
                }
            }
        } // switch
        return;
    }


    /**
     * Reports true when there is an active network that is connected or connecting; no active
     * network gives null and false.
     */
    private boolean isNetwork(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Starts the single-day fetch; returns true as soon as the task is started, not when data
     * arrives, and false for a date shorter than 10 characters or any exception while building the
     * query.
     */
    private boolean ConsultarDades() {
        try {
            // preparem la URL amb les dates a consultar i la consultem
            String s1, s2;
            s2 = edData.getText().toString(); // tret a un string la data en format dd/mm/yyyy
            if (s2.length() < 10) // si no hi ha res a la data, sortim
                return false;
            // Reorders dd/MM/yyyy into yyyy-MM-dd; start and end are the same day, from 00:00 to
            // 23:00 in hourly steps.
            s1 = s2.substring(6,10) + "-" + s2.substring(3,5) + "-" + s2.substring(0,2);
            s2 = s1;
            String dadesjson = "https://apidatos.ree.es/es/datos/mercados/precios-mercados-tiempo-real?start_date=" + s1 + "T00:00&end_date=" + s2 + "T23:00&time_trunc=hour";
            RespostaAPIDia rapi = new RespostaAPIDia();
            rapi.execute(dadesjson);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Starts the earlier-days fetch covering from 8 days before the chosen date through the chosen
     * date; the response parser uses only the first 7 days, 168 hourly values, of that range.
     */
    private boolean ConsultarAnteriors() {
        try {
            // preparem la URL amb les dates a consultar i la consultem
            String s1, s2;
            s2 = edData.getText().toString();
            if (s2.length() < 10) // si no hi ha res a la data, sortim
                return false;
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            Date date = null;
            try {
                date = formatter.parse(s2);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 20);
            calendar.set(Calendar.MINUTE, 20);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // For a chosen day D the range starts at D - 8; the end is D itself, formatted from
            // the text below.
            calendar.add(Calendar.DAY_OF_MONTH, -8); // primer dia a consultar
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            s1 = year + "-" + twoDigits(month + 1) + "-" + twoDigits(day); // dia anterior
            s2 = s2.substring(6,10) + "-" + s2.substring(3,5) + "-" + s2.substring(0,2); // dia consultat
            // fins este dia
            String dadesjson = "https://apidatos.ree.es/es/datos/mercados/precios-mercados-tiempo-real?start_date=" + s1 + "T00:00&end_date=" + s2 + "T23:00&time_trunc=hour";
            RespostaAPIAnteriors raapi = new RespostaAPIAnteriors();
            raapi.execute(dadesjson);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Offers dates from one year before the latest allowed date up to that date; a picked date
     * updates the text, the forward button and both fetches.
     */
    private void showDatePickerDialog() {
        try {
            final Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int year = cal.get(Calendar.YEAR);
            picker = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            edData.setText(twoDigits(dayOfMonth)+"/"+twoDigits(monthOfYear+1)+"/"+year);
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(year, monthOfYear, dayOfMonth);
                            calendar.set(Calendar.HOUR_OF_DAY, 20);
                            calendar.set(Calendar.MINUTE, 20);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            Calendar avui = Calendar.getInstance();
                            if (calendar.getTime().before(avui.getTime())==true)
                            {
                                btnRight.setVisibility(View.VISIBLE);
                            }
                            else
                                btnRight.setVisibility(View.INVISIBLE);
                            ConsultarDades();
                            ConsultarAnteriors();
                        }
                    }, year, month, day);
            // From 20:00 on, tomorrow can be picked; earlier in the day, today is the latest date.
            if (hour>19) {
                cal.add(Calendar.DATE, 1);  // number of days to add
                picker.getDatePicker().setMaxDate(cal.getTimeInMillis());
            }
            else
            {
                cal.add(Calendar.DATE, 0);  // number of days to add
                picker.getDatePicker().setMaxDate(cal.getTimeInMillis());
            }
            // Measured from the max date just set, so after 20:00 the earliest date is one year
            // before tomorrow.
            cal.add(Calendar.YEAR, -1); // es pot consultar fins a un any enrere
            picker.getDatePicker().setMinDate(cal.getTimeInMillis());
            picker.show();
        }
        catch(Exception e)
        {
            Toast.makeText(this, R.string.E_data, Toast.LENGTH_SHORT).show();
            plot.setVisibility(View.GONE);
        }
    }

    /**
     * Pads single-digit values: 7 gives 07, 12 stays 12.
     */
    private String twoDigits(int n) {
        return (n<=9) ? ("0"+n) : String.valueOf(n);
    }

    /**
     * Finds the cheapest and dearest hours, writes the three summary labels, sets axes and adds
     * the day series; returns false on any exception so callers can toast and hide the plot.
     * plot.clear removes every series, including earlier days already added.
     */
    boolean PintaGrafic()
    {
        try {

            plot.clear();
            plot.setVisibility(View.VISIBLE);
            // Landscape selects the label spacing and line breaks below.
            int orientacio = getResources().getConfiguration().orientation;
            // primer hem de calcular els valors i el preu mínim
            float preumin = MINIM;
            float preumax = MAXIM;
            indexmin = 99;
            indexmax = 99;
            // Ties go to the later hour because of <= and >=: prices of 40 at hours 3 and 14 give
            // indexmin 14, and an all-zero day gives 23 for both indexes.
            for (int i=0;i<valors.length;i++) {
                if (valors[i].floatValue()<=preumin) {
                    preumin = valors[i].floatValue();
                    indexmin = i;
                }
                if (valors[i].floatValue()>=preumax) {
                    preumax = valors[i].floatValue();
                    indexmax = i;
                }
            }
            // In landscape a line break puts each price under its caption.
            String salt="";
            if (orientacio==Configuration.ORIENTATION_LANDSCAPE)
            {
                salt = "\n";
            }
            // Prices are divided by 1000 and shown with three decimals, so 123.4 becomes 0.123;
            // String.format uses the default locale, so the separator may be a comma.
            txtMin.setText(getResources().getText(R.string.preu_minim) + " "+ salt + String.format("%1.3f",preumin / 1000) + getResources().getString(R.string.ales) + " " + String.valueOf(indexmin)+":00");
            txtMax.setText(getResources().getText(R.string.preu_maxim) + " "+ salt + String.format("%1.3f",preumax / 1000) + getResources().getString(R.string.ales) + " " + String.valueOf(indexmax)+":00");
            txtRang.setText(getResources().getText(R.string.diferencia) + " "+ salt + String.format("%1.3f",(preumax-preumin) / 1000) + "€/Kw");
            int mindiv = 0;
            float[] valmax={300};
            // el màxim de l'eix és el preu màxim, com a mínim 300
            float maxdiv = (preumax>valmax[0])?preumax:valmax[0];
            float rang = (maxdiv - mindiv);
            float div;
            // Dividing the range by 10 or 20 makes the subdivision count below rang / div + 1 come
            // out at 11 or 21 lines whatever the prices are.
            if (orientacio==Configuration.ORIENTATION_LANDSCAPE)
            {
                div = rang / 10;
            }
            else
                div = rang / 20;
            plot.setRangeBoundaries(0f, maxdiv/1000, BoundaryMode.FIXED);
            plot.setUserRangeOrigin(0f);
            // Fixed domain 0 to 23 with 24 subdivisions puts one grid line on each hour.
            plot.setDomainBoundaries(0, 23, BoundaryMode.FIXED); // quan netejem per algun motiu sembla que ha de tornar a fixar els valors
            plot.setDomainStep(StepMode.SUBDIVIDE, 24);
            plot.setRangeStep(StepMode.SUBDIVIDE,(maxdiv-mindiv)/div + 1);
            plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("0.000"));
            if (orientacio==Configuration.ORIENTATION_LANDSCAPE) {
                plot.getGraph().setLinesPerDomainLabel(1);
            }
            else
            {
                plot.getGraph().setLinesPerDomainLabel(2);
            }
            // generació de les etiquetes de l'eix X
            final String[] domainLabels = new String[24];
            for (int i=0;i<24;i++) {
                domainLabels[i] = String.valueOf(i)+":00";
            }
            plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
                @Override
                public StringBuffer format(final Object obj, final StringBuffer toAppendTo, final FieldPosition pos) {
                    // The domain value is rounded to an hour index into domainLabels; in portrait
                    // only even hours get a label, odd ones an empty string.
                    int pos2 = Math.round(((Number)obj).floatValue());
                    int orientacio = getResources().getConfiguration().orientation;
                    if (orientacio==Configuration.ORIENTATION_LANDSCAPE) { // horizontal
                        toAppendTo.append(domainLabels[pos2]);
                    } else {  // vertical
                        if ((pos2 % 2) == 0)
                            toAppendTo.append(domainLabels[pos2]);
                        else
                            toAppendTo.append("");
                    }
                    return toAppendTo;
                }

                @Override
                public Object parseObject(final String string, final ParsePosition position) {
                    // It returns null on purpose as we are not interested in parsing.
                    return null;
                }

            });
            // Custom formatter so the day series uses MyLineAndPointRenderer and its extreme-point
            // labels.
            MyLineAndPointFormatter serieFormat = new MyLineAndPointFormatter(this, R.xml.line_point_formatter_with_labels);
            Number[] ndades = new Number[24];
            for (int i=0; i< valors.length; i++) {
                // Each price goes to float, is divided by 1000 and rounded half-up to three
                // decimals, so 123.45 plots as 0.123.
                ndades[i] = new BigDecimal(valors[i].floatValue()/1000).setScale(3, RoundingMode.HALF_UP).doubleValue();
            }
            // Y values only, so each point's x is its array index, which is the hour.
            XYSeries serie = new SimpleXYSeries(Arrays.asList(ndades), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "");
            plot.addSeries(serie, serieFormat);
            plot.redraw();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Adds one earlier day without clearing the plot. dia runs from 1 to 7 and the date offset is
     * dia - 9, so dia 1 is eight days before the chosen date and dia 7 two days before; Saturdays
     * and Sundays use a different line format. vserie longer than 24 throws and yields false.
     */
    boolean PintaGraficAnterior(Number[] vserie, int dia)
    {
        try {
            LineAndPointFormatter serieFormat;
            Number[] ndades2 = new Number[24];
            for (int i = 0; i < vserie.length; i++) {
                ndades2[i] = new BigDecimal(vserie[i].floatValue() / 1000).setScale(3, RoundingMode.HALF_UP).doubleValue();
            }
            // Replaced below once the weekday is known.
            serieFormat = new LineAndPointFormatter(this, R.xml.line_point_formatter_vserie1); // vermell
            // quin dia de la setmana és?
            String data = edData.getText().toString(); // la data consultada
            if (data.length() < 10) {// si no hi ha res a la data, sortim
                return false;
            }
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            Date date = null;
            try {
                date = formatter.parse(data);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 20);
            calendar.set(Calendar.MINUTE, 20);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Example: dia 3 gives an offset of -6, which matches row 2 of anteriors.
            calendar.add(Calendar.DAY_OF_MONTH, dia - 9);
            int diasetmana = calendar.get(Calendar.DAY_OF_WEEK);
            if (diasetmana == Calendar.SUNDAY || diasetmana == Calendar.SATURDAY)
                serieFormat = new LineAndPointFormatter(this, R.xml.line_point_formatter_vserie4);// rosa
            else
                serieFormat = new LineAndPointFormatter(this, R.xml.line_point_formatter_vserie1);
            XYSeries serie2 = new SimpleXYSeries(Arrays.asList(ndades2), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "");
            plot.addSeries(serie2, serieFormat);
            plot.redraw();
            return true;
        }
            catch(Exception e)
            {
                return false;
            }
    }

    /**
     * Fetches the earlier days in the background and, on the UI thread, fills anteriors and adds
     * one line per day.
     */
    private class RespostaAPIAnteriors extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
            // A new zeroed array on every run, so a failed fetch leaves zeros rather than the
            // previous date's values.
            anteriors = new Number[7][24];
            for (int j=0;j<7;j++)
            {
                for (int i=0;i<24;i++)
                    anteriors[j][i]=0;
            }
            plot.setVisibility(View.GONE);
            Toast.makeText(MainActivity.this, R.string.consultant, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            // doInBackground runs off the UI thread, so the progress bar change is posted back to
            // it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.VISIBLE);
                }
            });
            String resposta;
            String query = strings[0];
            // A null result from GetHTTPData is treated in onPostExecute as a service error.
            HttpHandler sh = new HttpHandler();
            resposta = sh.GetHTTPData(query);
            return resposta;
        }

        @Override
        protected void onPostExecute(String resp)
        {
            super.onPostExecute(resp);
            if (resp == null)
            {
                Toast.makeText(MainActivity.this, R.string.E_servei, Toast.LENGTH_SHORT).show();
                plot.setVisibility(View.GONE);
                pb.setVisibility(View.GONE);
            }
            else
            {
                try {
                    dades = 1;
                    plot.setVisibility(View.VISIBLE);
                    // els valors horaris són a included[0].attributes.values, 24 per dia
                    JSONObject jObjectres = new JSONObject(resp);
                    JSONArray aArray = jObjectres.getJSONArray("included");
                    int totals=0;
                    JSONArray valorsarray = aArray.getJSONObject(0).getJSONObject("attributes").getJSONArray("values");
                    // Reads 168 consecutive hourly values, row j taking entries 24j to 24j + 23; a
                    // shorter array throws, lands in the catch and shows the service error.
                    for (int j=0;j<7;j++) {
                        for (int i = 0; i < 24; i++)
                        {
                            anteriors[j][i] = valorsarray.getJSONObject(totals).getDouble("value");
                            totals++;
                        }
                    }
                    for (int j=0;j<7;j++)
                    {
                        // Each day is layered onto whatever the plot already holds; a failed day
                        // only triggers a toast, and the loop goes on with the others.
                        if (PintaGraficAnterior(anteriors[j],j+1)==false) {
                            Toast.makeText(MainActivity.this, R.string.E_pintar, Toast.LENGTH_SHORT).show();
                            plot.setVisibility(View.GONE);
                        }
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(MainActivity.this, R.string.E_servei, Toast.LENGTH_SHORT).show();
                    plot.setVisibility(View.GONE);
                }
            }
            // Runs on every path, so the bar is always hidden when the task ends.
            pb.setVisibility(View.GONE);
        }
    }


    /**
     * Fetches the chosen day in the background and, on the UI thread, fills valors and redraws the
     * main chart.
     */
    private class RespostaAPIDia extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
            // Zeroing first means hours missing from the response stay at 0 and the saved-state
            // check sees no data until hour 0 arrives.
            for (int i=0;i<valors.length;i++)
                valors[i] = 0;
            plot.setVisibility(View.GONE);
            Toast.makeText(MainActivity.this, R.string.consultant, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.VISIBLE);
                }
            });
            String resposta;
            String query = strings[0];
            HttpHandler sh = new HttpHandler();
            resposta = sh.GetHTTPData(query);
            return resposta;
        }

        @Override
        protected void onPostExecute(String resp)
        {
            super.onPostExecute(resp);
            if (resp == null)
            {
                Toast.makeText(MainActivity.this, R.string.E_servei, Toast.LENGTH_SHORT).show();
                plot.setVisibility(View.GONE);
                pb.setVisibility(View.GONE);
            }
            else
            {
                try {
                    dades = 1;
                    plot.setVisibility(View.VISIBLE);
                    // els valors horaris són a included[0].attributes.values
                    JSONObject jObjectres = new JSONObject(resp);
                    JSONArray aArray = jObjectres.getJSONArray("included");
                    JSONArray valorsarray = aArray.getJSONObject(0).getJSONObject("attributes").getJSONArray("values");
                    // Loops over the response length: fewer than 24 entries leave the later hours
                    // at 0, and more than 24 overflow valors, which the catch turns into a service
                    // error.
                    for (int i=0;i<valorsarray.length();i++)
                    {
                        valors[i] = valorsarray.getJSONObject(i).getDouble("value");
                    }
                    // Ara a pintar les dades
                    if (PintaGrafic() == false) {
                        Toast.makeText(MainActivity.this, R.string.E_pintar, Toast.LENGTH_SHORT).show();
                        plot.setVisibility(View.GONE);
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(MainActivity.this, R.string.E_servei, Toast.LENGTH_SHORT).show();
                    plot.setVisibility(View.GONE);
                }
            }
            pb.setVisibility(View.GONE);
        }
    }

    /**
     * Supplies the renderer below and the paint for the day's points.
     */
    static class MyLineAndPointFormatter extends LineAndPointFormatter
    {    // formateador de renders de la gràfica (punts, línies, text)
        Paint paintinner; // linera i punts

        public MyLineAndPointFormatter(Context context, int xmlResId) {
            super(context, xmlResId);
            // A round stroke cap makes each drawPoint a yellow dot with a 7 dp diameter.
            this.paintinner = new Paint();
            this.paintinner.setAntiAlias(true);
            this.paintinner.setStrokeCap(Paint.Cap.ROUND);
            this.paintinner.setColor(Color.YELLOW);
            this.paintinner.setStrokeWidth(PixelUtils.dpToPix(7f));
        }
        @Override
        public Class<? extends SeriesRenderer> getRendererClass() {
            return MyLineAndPointRenderer.class;
        }
        @Override
        public SeriesRenderer getRendererInstance(XYPlot plot) {
            return new MyLineAndPointRenderer(plot);
        }

        /**
         * The same Paint object is returned on every call, so all points share it.
         */
        public Paint getInnerPointPaint() {
            return paintinner;
        }

    }

    /**
     * Draws the series normally, then adds dots and labels only at the highest and lowest points.
     */
    static class MyLineAndPointRenderer extends LineAndPointRenderer<MyLineAndPointFormatter>
    {  // renderitzador de l'objecte gràfic
        public MyLineAndPointRenderer(XYPlot plot) {
            super(plot);
        }

        @Override
        protected void renderPoints(Canvas canvas, RectF plotArea, XYSeries series, int start, int end,
                                    List<PointF> points, LineAndPointFormatter formatter) {

            // mètode que pinta el dibuix dels punts i la línea
            super.renderPoints(canvas, plotArea, series, start, end, points, formatter);
            // ara pinto jo, només els maxims i mínims
            if(formatter.hasVertexPaint() || formatter.hasPointLabelFormatter()) {

                PointLabelFormatter plf = null;
                PointLabeler pl = null;
                if(formatter.hasPointLabelFormatter()) {
                    plf = formatter.getPointLabelFormatter();
                    pl = formatter.getPointLabeler();
                }

                // troba el punt més alt i més baix
                float maxim=0;
                float minim=999999;
                int maxindex=0;
                int minindex=0;
                for (int i = 0; i < points.size(); i++) {
                    PointF point = points.get(i);
                    if(point != null) {
                        if (point.y>maxim) {
                            maxim=point.y;
                            maxindex=i;
                        }
                        if (point.y<minim) {
                            minim=point.y;
                            minindex=i;
                        }
                    }
                }

                // renderitza cada punt
                for (int i = start; i < end; i++) {
                    // The cast holds because this renderer is created only by
                    // MyLineAndPointFormatter.getRendererInstance.
                    final Paint pointPaint = ((MyLineAndPointFormatter) formatter).getInnerPointPaint(); // si el fem amb serie, aqui sempre es el mateix
                    PointF point = points.get(i);
                    if(point != null) {
                        // pinta punts
                        canvas.drawPoint(point.x, point.y, pointPaint);
                        // pinta texte del punt
                        final int restoreCount = canvas.save();
                        try {
                            // The highest price gets a red label 5 px above its usual offset; the
                            // lowest gets a dark green label 55 px below it.
                            if (i==minindex) {
                                Paint pt = plf.getTextPaint();
                                pt.setColor(Color.RED);
                                // Set the typeface to bold
                                pt.setTypeface(Typeface.DEFAULT_BOLD);
                                canvas.drawText(pl.getLabel(series, i), point.x + plf.hOffset, point.y + plf.vOffset-5, pt);
                            }
                            if (i==maxindex) {
                                Paint pt2 = plf.getTextPaint();
                                pt2.setColor(Color.parseColor("#006400"));
                                // Set the typeface to bold
                                pt2.setTypeface(Typeface.DEFAULT_BOLD);
                                canvas.drawText(pl.getLabel(series, i), point.x + plf.hOffset, point.y + plf.vOffset+55, pt2);
                            }
                        } finally {
                            // deixa el text dels altres punts invisible
                            Paint pt = plf.getTextPaint();
                            pt.setColor(Color.BLACK);
                            pt.setAlpha(0);
                            canvas.drawText("", 0f, 0f, pt);
                            // Undoes any canvas changes made since the save before this point's
                            // label.
                            canvas.restoreToCount(restoreCount);
                        }
                    }
                }
            }
        }
    }
}
