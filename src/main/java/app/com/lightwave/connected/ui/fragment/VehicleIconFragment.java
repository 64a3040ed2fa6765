/*
 * Lets the user pick a vehicle by year, make, model and trim on four NumberPickers and a color on
 * a vertical pager, then writes the choice into the BleSystem from the arguments. Each selection
 * starts a web request for the next level (makes by year with GET; models, trims and colors with
 * POST), and each result callback fills its picker, preselects the value saved in the BleSystem
 * and starts the next load. The year, make, model and trim lists hold a "--" placeholder at index
 * 0. Callbacks drop results whose parent selection has changed meanwhile, and getSystem reads the
 * pickers back.
 */
package app.com.lightwave.connected.ui.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.ProgressBar;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.VehicleColor;
import app.com.lightwave.connected.models.VehicleMake;
import app.com.lightwave.connected.models.VehicleModel;
import app.com.lightwave.connected.models.VehicleTrim;
import app.com.lightwave.connected.other.Constants;
import app.com.lightwave.connected.services.WebProxy;
import app.com.lightwave.connected.services.callbacks.ICallback;
import app.com.lightwave.connected.services.callbacks.IResponse;
import app.com.lightwave.connected.services.callbacks.VehicleColorListResponse;
import app.com.lightwave.connected.services.callbacks.VehicleMakeListResponse;
import app.com.lightwave.connected.services.callbacks.VehicleModelListResponse;
import app.com.lightwave.connected.services.callbacks.VehicleTrimListResponse;
import app.com.lightwave.connected.services.queries.VehicleColorQuery;
import app.com.lightwave.connected.services.queries.VehicleModelQuery;
import app.com.lightwave.connected.services.queries.VehicleTrimQuery;
import app.com.lightwave.connected.ui.adapter.VehicleColorAdapter;
import app.com.lightwave.connected.utils.ListUtils;
import app.com.lightwave.connected.utils.NumberPickerListener;
import app.com.lightwave.connected.utils.SnackBarFactory;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class VehicleIconFragment extends SmartControlFragment {


    private NumberPicker yearPicker;
    private NumberPicker makePicker;
    private NumberPicker modelPicker;
    private NumberPicker trimPicker;
    private VerticalViewPager colorPager;
    private ProgressBar colorProgressBar;
    /**
     * Read to preselect saved values, and overwritten in place by getSystem.
     */
    private BleSystem system;

    /**
     * Each list lines up with its picker's displayed values, so a picker value is also an index
     * into the list; each stays null until its first response arrives.
     */
    private List<VehicleMake> makes;
    private List<VehicleModel> models;
    private List<VehicleTrim> trims;
    private List<VehicleColor> colors;
    private List<String> years;
    private VehicleColorAdapter colorAdapter;
    /**
     * Only the most recently started request is kept, and that is the one onStop interrupts.
     */
    private WebProxy<?> currentRequest;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        system = (BleSystem) bundle.getSerializable("system");


    }



    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_vehicle_icon, container, false);

        yearPicker = (NumberPicker) view.findViewById(R.id.vehicle_year_number_picker);
        makePicker = (NumberPicker) view.findViewById(R.id.vehicle_make_number_picker);
        modelPicker = (NumberPicker) view.findViewById(R.id.vehicle_model_number_picker);
        trimPicker = (NumberPicker) view.findViewById(R.id.vehicle_trim_number_picker);
        colorPager = (VerticalViewPager) view.findViewById(R.id.vehicle_color_vertical_pager);
        // Must run before the year picker's value is set, since it installs the displayed values
        // and the max value.
        populateYears();

        String existingYear = system.getYear();
        // A blank or "--" saved year leaves all three lower pickers showing only "--", and no
        // request starts until the user picks a year.
        if(existingYear != null && (existingYear.equals("--") || existingYear.equals(""))) {
            String [] makeDisplayedValues = {"--"};
            String [] modelDisplayedValues = {"--"};
            String [] trimDisplayedValues = {"--"};
            yearPicker.setValue(0);
            makePicker.setDisplayedValues(makeDisplayedValues);
            makePicker.setValue(0);
            modelPicker.setDisplayedValues(modelDisplayedValues);
            modelPicker.setValue(0);
            trimPicker.setDisplayedValues(trimDisplayedValues);
            trimPicker.setValue(0);

        }
        else {
            // Index 0 is "--" and 1999 sits at index 1, so a saved "2005" lands at index 7.
            yearPicker.setValue(years.indexOf(existingYear));
            // Starts the make, model, trim, color cascade for the saved year.
            loadMakes(Integer.parseInt(years.get(yearPicker.getValue())));
        }



        //update make, model, trim and color pager on year change
        NumberPickerListener yearChangeListener = new NumberPickerListener() {
            @Override
            public void onChange(NumberPicker picker) {
                // The pager stays hidden behind the spinner until colors for the new chain arrive.
                colorPager.setVisibility(View.INVISIBLE);
                colorProgressBar.setVisibility(View.VISIBLE);
                String selectedYear = years.get(yearPicker.getValue());
                // Choosing "--" starts no load, so the lower pickers keep what they showed before.
                if(!selectedYear.equals("--"))
                    loadMakes(Integer.parseInt(selectedYear));
            }
        };
        // The same listener is registered for both scroll and value changes on the picker.
        yearPicker.setOnScrollListener(yearChangeListener);
        yearPicker.setOnValueChangedListener(yearChangeListener);


        //update model, trim and color pager on make change
        NumberPickerListener makeChangeListener = new NumberPickerListener() {
            @Override
            public void onChange(NumberPicker picker) {
                colorPager.setVisibility(View.INVISIBLE);
                colorProgressBar.setVisibility(View.VISIBLE);
                // The picker value indexes straight into makes, because updateMakePicker built the
                // displayed values from that list.
                VehicleMake make = makes.get(picker.getValue());
                loadModels(make);
            }
        };
        makePicker.setOnScrollListener(makeChangeListener);
        makePicker.setOnValueChangedListener(makeChangeListener);


        //update trim and color pager on model change
        NumberPickerListener modelChangeListener = new NumberPickerListener() {
            @Override
            public void onChange(NumberPicker picker) {
                colorPager.setVisibility(View.INVISIBLE);
                colorProgressBar.setVisibility(View.VISIBLE);
                VehicleModel model = models.get(picker.getValue());
                loadTrims(model);
            }
        };
        modelPicker.setOnScrollListener(modelChangeListener);
        modelPicker.setOnValueChangedListener(modelChangeListener);


        //update color pager on trim change
        NumberPickerListener trimChangeListener = new NumberPickerListener() {
            @Override
            public void onChange(NumberPicker picker) {
                colorPager.setVisibility(View.INVISIBLE);
                colorProgressBar.setVisibility(View.VISIBLE);
                VehicleTrim trim = trims.get(picker.getValue());
                // A "--" trim requests no colors, so the spinner stays up until a real trim is
                // chosen.
                if(!trim.getTrim().equals("--")) {
                    loadColors(trim);
                }
            }
        };
        trimPicker.setOnScrollListener(trimChangeListener);
        trimPicker.setOnValueChangedListener(trimChangeListener);

        // The listeners above use this field, so it must be assigned before the first change event
        // reaches them.
        colorProgressBar = (ProgressBar) view.findViewById(R.id.vehicle_color_progress_bar);
        colorProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.tuatara), PorterDuff.Mode.SRC_IN);
        colorPager.setVisibility(View.INVISIBLE);
        colorProgressBar.setVisibility(View.VISIBLE);





        return view;

    }

    @Override
    public void onStop() {
        super.onStop();
        if(currentRequest != null) {
            // Stops the last started request through its post man when the screen leaves view, so
            // its callback does not run into a stopped screen.
            currentRequest.getPostMan().interrupt();
        }
    }

    /**
     * The list is "--" followed by every year from 1999 to the year after the current one, so with
     * current year Y it holds Y - 1997 entries and the max value is Y - 1998.
     */
    private void populateYears() {
        years = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // The year after the current one is offered as well.
        ++currentYear;
        years.add("--");
        for(int year = 1999; year <= currentYear; ++year) {
            years.add(Integer.toString(year));
        }
        String [] newValues = new String[years.size()];
        for(int i=0; i < years.size(); i++) {
            newValues[i] = years.get(i);
        }
        // The minimum stays at the picker's default of 0, which matches the "--" entry.
        yearPicker.setDisplayedValues(newValues);
        yearPicker.setMaxValue(newValues.length - 1);
    }



    private void updateMakePicker(List<VehicleMake> makesList) {

        String [] newValues = new String[makesList.size()];
        for(int i=0; i < makesList.size(); i++) {
            newValues[i] = makesList.get(i).getMake();
        }

        // The order of the two setters keeps the picker's range inside its displayed array at
        // every step: a longer list is installed before the max is raised, and a shorter one only
        // after the max is lowered.
        int oldLength = makePicker.getMaxValue();
        int newLength = newValues.length - 1;
        if(newLength > oldLength) {
            makePicker.setDisplayedValues(newValues);
            makePicker.setMaxValue(newLength);
        }
        else {
            makePicker.setMaxValue(newLength);
            makePicker.setDisplayedValues(newValues);
        }

        if(makesList.size() == 0)
        {
            makePicker.setValue(0);
        }
        else {
            // With no saved make, index 1 is chosen, the first real make after "--"; for ["--",
            // "A", "B"] that is "A", so the cascade goes on without the user touching the picker.
            if(system.getMake() == null || system.getMake().equals("") || system.getMake().equals("--")) {
                makePicker.setValue(1);
            }
            else {
                List<String> displayedValues = Arrays.asList(newValues);
                int existingPosition = displayedValues.indexOf(system.getMake());
                // A saved make the list no longer has is taken as no saved make.
                makePicker.setValue(existingPosition == -1 ? 1 : existingPosition);
            }
        }

    }
    /**
     * Works like updateMakePicker, with the saved model instead of the saved make.
     */
    private void updateModelPicker(List<VehicleModel> modelsList) {
        String [] newValues = new String[modelsList.size()];
        for(int i=0; i < modelsList.size(); i++)
        {
            newValues[i] = modelsList.get(i).getModel();
        }


        int oldLength = modelPicker.getMaxValue();
        int newLength = newValues.length - 1;

        if(newLength > oldLength) {
            modelPicker.setDisplayedValues(newValues);
            modelPicker.setMaxValue(newLength);
        }
        else {
            modelPicker.setMaxValue(newLength);
            modelPicker.setDisplayedValues(newValues);
        }


        if(modelsList.size() == 0)
        {
            modelPicker.setValue(0);
        }
        else {
            // No saved model selects index 1, the first real model, so trims load at once.
            if(system.getModel() == null || system.getModel().equals("") || system.getModel().equals("--")) {
                modelPicker.setValue(1);
            }
            else {
                List<String> displayedValues = Arrays.asList(newValues);
                int existingPosition = displayedValues.indexOf(system.getModel());
                modelPicker.setValue(existingPosition == -1 ? 1 : existingPosition);
            }
        }

    }

    /**
     * Unlike make and model, the fallback here is index 0, the "--" entry, so no colors are
     * requested until a trim is saved or chosen.
     */
    private void updateTrimPicker(List<VehicleTrim> trimsList) {
        String [] newValues = new String[trimsList.size()];
        for(int i=0; i < trimsList.size(); i++)
        {
            newValues[i] = trimsList.get(i).getTrim();
        }

        int oldLength = trimPicker.getMaxValue();
        int newLength = newValues.length - 1;

        if(newLength > oldLength) {
            trimPicker.setDisplayedValues(newValues);
            trimPicker.setMaxValue(newLength);
        }
        else {
            trimPicker.setMaxValue(newLength);
            trimPicker.setDisplayedValues(newValues);
        }


        // The saved trim stays selected; without one, or when the list lacks it, "--" is.
        int existingPosition = Arrays.asList(newValues).indexOf(system.getTrim());
        // A null saved trim is not in the list either, so it too gives -1 and falls back to 0.
        trimPicker.setValue(existingPosition == -1 ? 0 : existingPosition);

    }

    /**
     * Expects the pager's adapter to be set already, which loadColors does on its first result
     * before calling this.
     */
    private void updateColorPager(List<VehicleColor> colorList) {


        colorPager.setVisibility(View.VISIBLE);
        colorProgressBar.setVisibility(View.INVISIBLE);

        ((VehicleColorAdapter) colorPager.getAdapter()).setVehicleColors(colorList);
        // The one adapter is reused for every trim; only its list is swapped, and the notify call
        // makes the pager rebuild its pages.
        colorPager.getAdapter().notifyDataSetChanged();
        colorPager.destroyDrawingCache();
        String existingImageUrl = system.getImageUrl();

        // The saved color is picked again only when there is a saved image URL and a saved year
        // other than "--"; the page whose image URL matches exactly becomes current, and if
        // several match, the last one wins.
        if(!(existingImageUrl == null || existingImageUrl.equals(""))) {
            if(!system.getYear().equals("--")) {
                for(int i=0; i < colorList.size(); i++) {
                    if(colorList.get(i).getImageUrl().equals(existingImageUrl)) {
                        colorPager.setCurrentItem(colorList.indexOf(colorList.get(i)));
                    }
                }
            }
        }



    }

    /**
     * Requests the makes for one year with a GET whose path is built from that year.
     */
    private void loadMakes(final int yearOfVehicle) {
        final ICallback<List<VehicleMake>> vmCallback;
        VehicleMakeListResponse vmResponse;
        final String listMakeURL;
        WebProxy<List<VehicleMake>> request;


        vmCallback = new ICallback<List<VehicleMake>>() {
            @Override
            public void onResult(IResponse<List<VehicleMake>> result) {
                // An answer that comes after another year was picked is dropped, as is each one
                // below for a make, model or trim no longer picked.
                if (!String.valueOf(yearOfVehicle).equals(years.get(yearPicker.getValue()))) {
                    return;
                }
                // Empties the old list before the field is pointed at the new result.
                if(makes != null) {
                    makes.clear();
                }
                VehicleMake vehicleMake = new VehicleMake();
                vehicleMake.setMake("--");
                // The result list is changed in place: the "--" entry is put at index 0, which
                // moves every real make up by one.
                makes = result.getData();
                makes.add(0, vehicleMake);
                ListUtils.adjustPickerFields(makes);
                updateMakePicker(makes);
                // Uses the value updateMakePicker just chose, so the cascade follows the saved or
                // default make.
                loadModels(makes.get(makePicker.getValue()));
            }

            @Override
            public void onError(int code) {
                // An answer that arrives once the screen is gone has nowhere to show.
                if (!isAdded()) {
                    return;
                }
                if (code == WebProxy.NO_CONNECTION) {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.no_connection_error), Color.RED, Color.WHITE).show();
                } else {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.error_occurred), Color.RED, Color.WHITE).show();
                }
            }
        };




        vmResponse = new VehicleMakeListResponse();
        /*

            Get all makes of a particular year
         */
        listMakeURL = String.format("%s%s",
                "http://vehicle-list.example/VehicleListService.svc/",
                Constants.buildVehicleMakeList(yearOfVehicle));
        request = new WebProxy<List<VehicleMake>>(getSmartControlActivity(), listMakeURL);
        request.Get(vmCallback, vmResponse);
        // Overwrites any earlier request, so only this one can be interrupted in onStop.
        currentRequest = request;
    }


    private void loadModels(final VehicleMake make) {
        VehicleModelListResponse vmResponse;
        ICallback<List<VehicleModel>> vmCallback;
        WebProxy<List<VehicleModel>> request;
        VehicleModelQuery makeQuery;
        final String listModelURL;


        vmCallback = new ICallback<List<VehicleModel>>() {
            @Override
            public void onResult(IResponse<List<VehicleModel>> result) {
                // An identity check: every response builds a new makes list, so a model answer for
                // a make from an earlier list, or for a make no longer picked, fails it.
                if (make != makes.get(makePicker.getValue())) {
                    return;
                }
                if(models != null) {
                    models.clear();
                }
                models = result.getData();
                VehicleModel vehicleModel = new VehicleModel();
                vehicleModel.setModel("--");
                models.add(0, vehicleModel);

                ListUtils.adjustPickerFields(models);
                updateModelPicker(models);

                VehicleModel model = models.get(modelPicker.getValue());
                loadTrims(model);

            }

            @Override
            public void onError(int code) {
                // An answer that arrives once the screen is gone has nowhere to show.
                if (!isAdded()) {
                    return;
                }
                if (code == WebProxy.NO_CONNECTION) {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.no_connection_error), Color.RED, Color.WHITE).show();
                } else {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.error_occurred), Color.RED, Color.WHITE).show();
                }
            }
        };


        vmResponse = new VehicleModelListResponse();
        makeQuery = new VehicleModelQuery();
        makeQuery.setMake(make.getMake());
        makeQuery.setYear(make.getYear());
        listModelURL = String.format("%s%s",
                "http://vehicle-list.example/VehicleListService.svc/",
                Constants.buildVehicleModelList());
        request = new WebProxy<List<VehicleModel>>(getSmartControlActivity(), listModelURL);
        // Models are requested with a POST whose body is the make and year query.
        request.Post(makeQuery, vmCallback, vmResponse);
        currentRequest = request;
    }




    private void loadTrims(final VehicleModel model) {
        VehicleTrimQuery trimQuery;
        VehicleTrimListResponse vmResponse;
        ICallback<List<VehicleTrim>> vmCallback;
        WebProxy<List<VehicleTrim>> request;
        final String listTrimURL;

        vmCallback = new ICallback<List<VehicleTrim>>() {
            @Override
            public void onResult(IResponse<List<VehicleTrim>> result) {
                // Same identity check against the model now selected.
                if (model != models.get(modelPicker.getValue())) {
                    return;
                }
                if (trims != null) {
                    trims.clear();
                }
                VehicleTrim trim = new VehicleTrim();
                trim.setTrim("--");
                trims = result.getData();
                trims.add(0, trim);

                ListUtils.adjustPickerFields(trims);
                updateTrimPicker(trims);


                VehicleTrim trim2 = trims.get(trimPicker.getValue());
                // A "--" default trim stops the cascade here, leaving the spinner showing.
                if (!trim2.getTrim().equals("--")) {
                    loadColors(trim2);
                }
            }

            @Override
            public void onError(int code) {
                // An answer that arrives once the screen is gone has nowhere to show.
                if (!isAdded()) {
                    return;
                }
                if (code == WebProxy.NO_CONNECTION) {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.no_connection_error), Color.RED, Color.WHITE).show();
                } else {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.error_occurred), Color.RED, Color.WHITE).show();
                }
            }
        };


        trimQuery = new VehicleTrimQuery();
        vmResponse = new VehicleTrimListResponse();
        trimQuery.setModel(model.getModel());
        trimQuery.setMake(model.getMake());
        trimQuery.setModelYear(model.getYear());
        listTrimURL = String.format("%s%s",
                "http://vehicle-list.example/VehicleListService.svc/",
                Constants.buildVehicleTrimList());
        request = new WebProxy<List<VehicleTrim>>(getSmartControlActivity(), listTrimURL);
        request.Post(trimQuery, vmCallback, vmResponse);
        currentRequest = request;
    }

    private void loadColors(final VehicleTrim trim) {
        VehicleColorQuery query;
        VehicleColorListResponse vmResponse;
        ICallback<List<VehicleColor>> vmCallback;
        WebProxy<List<VehicleColor>> request;
        final String listColorURL;

        vmCallback = new ICallback<List<VehicleColor>>() {
            @Override
            public void onResult(IResponse<List<VehicleColor>> result) {
                // Same identity check against the trim now selected.
                if (trim != trims.get(trimPicker.getValue())) {
                    return;
                }
                // Stored even when the fragment is detached, so getSystem can still read the
                // latest list.
                colors = result.getData();
                // Views are touched only while the fragment is added.
                if(isAdded()) {

                    // The adapter is made once from the first color list and reused afterwards.
                    if (colorAdapter == null) {
                        colorAdapter = new VehicleColorAdapter(colors, getSmartControlActivity().getSupportFragmentManager());
                        colorPager.setAdapter(colorAdapter);
                    }
                    updateColorPager(colors);
                }
            }

            @Override
            public void onError(int code) {
                // An answer that arrives once the screen is gone has nowhere to show.
                if (!isAdded()) {
                    return;
                }
                if (code == WebProxy.NO_CONNECTION) {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.no_connection_error), Color.RED, Color.WHITE).show();
                } else {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.error_occurred), Color.RED, Color.WHITE).show();
                }
            }
        };


        query = new VehicleColorQuery();
        vmResponse = new VehicleColorListResponse();
        query.setMake(trim.getMake());
        query.setModel(trim.getModel());
        query.setTrim(trim.getTrim());
        query.setYear(trim.getYear());
        query.setVehicleId(trim.getVehicleId());
        listColorURL = String.format("%s%s",
                "http://vehicle-list.example/VehicleListService.svc/",
                Constants.buildVehicleColorList());
        request = new WebProxy<List<VehicleColor>>(getSmartControlActivity(), listColorURL);
        request.Post(query, vmCallback, vmResponse);
        currentRequest = request;
    }

    /**
     * Reads each picker's selection through its list and writes it into the BleSystem it returns,
     * the same object given in the arguments. If any level is missing or still "--", all six
     * fields are set to "", so a partial vehicle is never saved. Otherwise year, make, model and
     * trim are copied, and image URL and color are taken from the current pager page.
     */
    public BleSystem getSystem() {
        String year = null;
        String make = null;
        String model = null;
        String trim = null;

        if(years != null)
        {
            year = years.get(yearPicker.getValue());
        }

        if(makes != null)
        {
            make = makes.get(makePicker.getValue()).getMake();
        }

        if(models != null)
        {
            model = models.get(modelPicker.getValue()).getModel();
        }

        if(trims != null)
        {
            trim = trims.get(trimPicker.getValue()).getTrim();
        }



        if((year == null || year.equals("--")) ||
                (make == null || make.equals("--")) ||
                (model == null || model.equals("--")) ||
                (trim == null || trim.equals("--")))
        {
            system.setYear("");
            system.setMake("");
            system.setModel("");
            system.setTrim("");
            system.setImageUrl("");
            system.setColor("");

        }
        else {
            system.setYear(year);
            system.setMake(make);
            system.setModel(model);
            system.setTrim(trim);
            // With no colors loaded, the image URL and color the system already had are kept.
            if (colors != null && !colors.isEmpty()) {
                system.setImageUrl(colors.get(colorPager.getCurrentItem()).getImageUrl());
                system.setColor(colors.get(colorPager.getCurrentItem()).getImageName());
            }

        }


        return system;
    }
}
