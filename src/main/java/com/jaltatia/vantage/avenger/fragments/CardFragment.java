/*
 * Shows a single card full screen. onCreate hides the host's action bar, and onCreateView wires
 * the dismiss and talk buttons before handing off to renderCard. renderCard reads the card from
 * the fragment arguments, fills the shared header through updateCardHeader, and inflates into
 * bodyFl the one body layout that matches the card type string. Every remote image goes through
 * setImageWithGlide, which shows a spinner while loading and the launcher icon on error.
 * Dismissing pops this destination off the navigation back stack.
 */
package com.jaltatia.vantage.avenger.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.jaltatia.vantage.avenger.AlexaCard;
import com.jaltatia.vantage.avenger.AlexaItemsListAdapter;
import com.jaltatia.vantage.avenger.AlexaWeatherForecastRecycleViewAdapter;
import com.jaltatia.vantage.avenger.AvengerServiceSingleton;
import com.jaltatia.vantage.avenger.MainActivity;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class CardFragment extends Fragment {


    private static final String TAG = CardFragment.class.getName();
    /**
     * Container for the type-specific body layout; it is assigned in onCreateView before
     * renderCard runs, because renderCard clears and fills it.
     */
    FrameLayout bodyFl;

    private ImageView mTapToTalk;


  public CardFragment() {
  }

  /**
   * Hides the host's action bar. The host must be MainActivity with a support action bar,
   * otherwise the cast throws ClassCastException or the null action bar throws
   * NullPointerException.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ((MainActivity) getActivity()).getSupportActionBar().hide();
    setHasOptionsMenu(false);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View view  = inflater.inflate(R.layout.fragment_card, container, false);
      View dismiss = view.findViewById(R.id.dismissIb);
      dismiss.setOnClickListener(v -> onDismissCardButtonClick());
      dismiss.setContentDescription(getString(R.string.dismiss));

      ImageView talkToAlexa = view.findViewById(R.id.talkToAlexaIb);
      mTapToTalk = talkToAlexa;
      talkToAlexa.setOnClickListener(v -> onTalkToAlexaButtonClick());
      mTapToTalk.setContentDescription(getString(R.string.shortcut_tap_to_talk));

      bodyFl = view.findViewById(R.id.bodyFl);
      // Setting a second listener on the same button replaces the one set above, so a tap forwards
      // to the remote service's tap() instead of dismissing; a RemoteException is only logged and
      // the card stays open.
      mTapToTalk.setOnClickListener(v -> {
          try {
              AvengerServiceSingleton.getInstance().getService().tap();
          } catch (RemoteException e) {
              Log.e(TAG, "tap remote exception", e);
          }
      });

      // renderCard needs bodyFl assigned above, and it returns the same view it was given.
      return renderCard(view);
  }

  /**
   * Requires arguments holding the card as a parcelable. A missing card makes getCardType() throw
   * NullPointerException, and so does a null card type in the string switch. An unknown type
   * leaves the body empty while the header is still filled.
   */
  private View renderCard(View view) {
      boolean isDarkModeOn = Utils.isDarkThemeEnabled(getActivity());
      // Clearing first keeps at most one body template inside bodyFl.
      bodyFl.removeAllViews();
      AlexaCard alexaCard = getArguments().getParcelable("alexaCard");
      updateCardHeader(view, alexaCard);

      switch (alexaCard.getCardType()) {
          case "WeatherTemplate":
              // inflate with a non-null root attaches the template to bodyFl and returns bodyFl
              // itself, so the lookups below search inside the body frame.
              View weatherCard = LayoutInflater.from(getActivity()).inflate(R.layout.weather_template, bodyFl);
              ImageView currentWeatherIconIv = weatherCard.findViewById(R.id.currentWeatherIconIv);
              TextView currentWeatherTv = weatherCard.findViewById(R.id.currentWeatherTv);
              ImageView arrowUpIv = weatherCard.findViewById(R.id.arrowUpIv);
              ImageView arrowDownIv = weatherCard.findViewById(R.id.arrowDownIv);
              TextView highTemperatureTv = weatherCard.findViewById(R.id.highTemperatureTv);
              TextView lowTemperatureTv = weatherCard.findViewById(R.id.lowTemperatureTv);
              RecyclerView weatherForecastListV = weatherCard.findViewById(R.id.weatherForecastListView);


              // Each field is set only when present, otherwise the layout's default text or image
              // stays. The icon is requested at MEDIUM size and the arrows at SMALL, with the
              // dark-theme flag passed to Utils.getImageUrl.
              if(alexaCard.getCurrentWeatherIcon() != null) {
                  setImageWithGlide(getActivity(), Utils.getImageUrl(alexaCard.getCurrentWeatherIcon(), "MEDIUM", isDarkModeOn), currentWeatherIconIv, true);
              }
              if(!TextUtils.isEmpty(alexaCard.getCurrentWeather())){
                  currentWeatherTv.setText(alexaCard.getCurrentWeather());
              }
              if(!TextUtils.isEmpty(alexaCard.getHighTemperatureValue())){
                  highTemperatureTv.setText(alexaCard.getHighTemperatureValue());
              }
              if(alexaCard.getHighTemperatureArrowImage() != null) {
                  setImageWithGlide(getActivity(), Utils.getImageUrl(alexaCard.getHighTemperatureArrowImage(), "SMALL", isDarkModeOn), arrowUpIv, true);
              }
              if(!TextUtils.isEmpty(alexaCard.getLowTemperatureValue())){
                  lowTemperatureTv.setText(alexaCard.getLowTemperatureValue());
              }
              if(alexaCard.getLowTemperatureArrowImage() != null) {
                  setImageWithGlide(getActivity(), Utils.getImageUrl(alexaCard.getLowTemperatureArrowImage(), "SMALL", isDarkModeOn), arrowDownIv, true);
              }

              AlexaWeatherForecastRecycleViewAdapter adapter = new AlexaWeatherForecastRecycleViewAdapter(getActivity(), alexaCard.getAlexaWeatherForecastListItems());
              // Forecast items scroll horizontally in landscape and vertically otherwise, based on
              // the orientation at the moment the card renders.
              if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                  weatherForecastListV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
              } else {
                  weatherForecastListV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
              }
              weatherForecastListV.setAdapter(adapter);
              break;
          case "ListTemplate1":
              View listTemplate1 = LayoutInflater.from(getActivity()).inflate(R.layout.list_template_1, bodyFl);
              ListView listView = listTemplate1.findViewById(R.id.listView);
              listView.setAdapter(new AlexaItemsListAdapter(getActivity(), alexaCard.getAlexaListItems()));
              break;
          case "BodyTemplate1":
              View bodyTemplate1 = LayoutInflater.from(getActivity()).inflate(R.layout.body_template_1, bodyFl);
              TextView bodyTv = bodyTemplate1.findViewById(R.id.bodyTv);
              if(!TextUtils.isEmpty(alexaCard.getTextField())){
                  // The text field is HTML; compact mode separates block elements with a single
                  // line break.
                  bodyTv.setText(Html.fromHtml(alexaCard.getTextField(), Html.FROM_HTML_MODE_COMPACT));
              }
              break;
          case "BodyTemplate2":
              View bodyTemplate2 = LayoutInflater.from(getActivity()).inflate(R.layout.body_template_2, bodyFl);
              // bodyTv is the variable declared in the previous case, since all cases of a switch
              // share one scope.
              bodyTv = bodyTemplate2.findViewById(R.id.bodyTv);
              ImageView bodyImage = bodyTemplate2.findViewById(R.id.bodyTemplate2Iv);
              if(!TextUtils.isEmpty(alexaCard.getTextField())){
                  bodyTv.setText(Html.fromHtml(alexaCard.getTextField(), Html.FROM_HTML_MODE_COMPACT));
              }
              // Picks the largest size that has a URL. For example, with only a medium URL set,
              // the large check fails, the medium check passes and "MEDIUM" is requested. The body
              // image is center-cropped to fill its view.
              if(alexaCard.getAlexaCardImage() != null) {
                  if(alexaCard.getAlexaCardImage().getLargeImageUrl() != null) {
                      setImageWithGlide(getActivity(), Utils.getImageUrl(alexaCard.getAlexaCardImage(), "LARGE", isDarkModeOn), bodyImage, false);
                  } else if(alexaCard.getAlexaCardImage().getMediumImageUrl() != null) {
                      setImageWithGlide(getActivity(), Utils.getImageUrl(alexaCard.getAlexaCardImage(), "MEDIUM", isDarkModeOn), bodyImage, false);
                  } else if(alexaCard.getAlexaCardImage().getSmallImageUrl() != null) {
                      setImageWithGlide(getActivity(), Utils.getImageUrl(alexaCard.getAlexaCardImage(), "SMALL", isDarkModeOn), bodyImage, false);
                  } else {
                      Log.e(TAG, "No image provided, do not set image");
                  }
              }


              break;
      }
      return view;
  }

    /**
     * Loads imageUrl into imageView; a null or empty URL loads nothing and leaves the view's
     * current drawable. fitCenter scales the whole image inside the view, while centerCrop fills
     * the view and trims the overflow. The spinner animates until Glide replaces it with the
     * result, or with the launcher icon on error.
     */
    private void setImageWithGlide(Activity activity, String imageUrl, ImageView imageView, boolean fitCenter) {
      if(!TextUtils.isEmpty(imageUrl)){
          CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(activity);
          // Stroke width and center radius are both in pixels.
          circularProgressDrawable.setStrokeWidth(5f);
          circularProgressDrawable.setCenterRadius(30f);
          circularProgressDrawable.start();

          RequestOptions requestOptions = new RequestOptions()
                  .placeholder(circularProgressDrawable)
                  .error(R.mipmap.ic_launcher_round);
          requestOptions = fitCenter ? requestOptions.fitCenter() : requestOptions.centerCrop();
          // Glide.with(activity) ties the request to the activity's lifecycle.
          Glide.with(activity)
                  .load(imageUrl)
                  .apply(requestOptions)
                  .into(imageView);
      }

    }

    @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

  }

  private void onTalkToAlexaButtonClick() {
    dismissCard();
  }

  public void onDismissCardButtonClick() {
    dismissCard();
  }

  /**
   * Pops the current destination from the NavController that owns this fragment's view, so it must
   * run while getView() is non-null.
   */
  private void dismissCard(){
    Navigation.findNavController(getView()).popBackStack();
  }

    /**
     * An empty title or subtitle is hidden with GONE so it takes no space. The skill icon stays
     * visible whenever the card has an icon object, even if Utils.getImageUrl yields an empty URL
     * and nothing loads into it.
     */
    private void updateCardHeader(View view, AlexaCard alexaCard){
        TextView mainTitleTv = view.findViewById(R.id.mainTitleTv);
        TextView subTileTv = view.findViewById(R.id.subTitleTv);
        ImageView skillIconIv = view.findViewById(R.id.skillIconIv);

        if(!TextUtils.isEmpty(alexaCard.getMainTitle())){
            mainTitleTv.setText(alexaCard.getMainTitle());
            mainTitleTv.setVisibility(View.VISIBLE);
        } else {
            mainTitleTv.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(alexaCard.getSubTitle())){
            subTileTv.setText(alexaCard.getSubTitle());
            subTileTv.setVisibility(View.VISIBLE);
        } else {
            subTileTv.setVisibility(View.GONE);
        }

        if(alexaCard.getSkillIcon() != null) {
            setImageWithGlide(getActivity(), Utils.getImageUrl(alexaCard.getSkillIcon(), "SMALL", Utils.isDarkThemeEnabled(getActivity())), skillIconIv, true);
            skillIconIv.setVisibility(View.VISIBLE);
        }
        else {
            skillIconIv.setVisibility(View.GONE);
        }

    }

}
