/*
 * Turns one JSON card object into a Parcelable value that holds titles, a type, free text, images
 * at up to four sizes, a list of left/right text rows and weather data. The public constructor
 * passes the JSON to parseAlexaCardJsonObject, which runs one parse step per part of the card.
 * Each step writes only its own fields and leaves them null, or the lists empty, when its key is
 * absent. Every image "sources" array is fed through parseImageElement into an AlexaCardImage.
 * writeToParcel and the Parcel constructor must handle fields in the same fixed order, and the
 * nested AlexaCardImage follows the same rule for its own fields.
 */
package com.jaltatia.vantage.avenger;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;

public class AlexaCard implements Parcelable {


    /**
     * Both title strings come from the nested "title" object, and each stays null when that object
     * or its own key is missing.
     */
    private String mainTitle;
    private String subTitle;
    /**
     * Null unless the JSON has "skillIcon" with a "sources" array; every AlexaCardImage field in
     * this class follows the same rule.
     */
    private AlexaCardImage skillIcon;
    /**
     * Taken from the "type" key as a plain string; nothing in this class branches on its value.
     */
    private String cardType;
    private String textField;
    private AlexaCardImage alexaCardImage;

    /**
     * Both lists start empty and grow only by appending, one entry per JSON array element. The
     * getters return these same list objects, so a caller that changes a returned list changes the
     * card.
     */
    ArrayList<AlexaListItem> alexaListItems = new ArrayList<>();
    ArrayList<AlexaWeatherForecastListItem> alexaWeatherForecastListItems = new ArrayList<>();

    /**
     * Filled by parseWeather. Temperatures are kept as the strings the JSON gives and are never
     * parsed as numbers.
     */
    private AlexaCardImage currentWeatherIcon;
    private String currentWeather;
    private String highTemperatureValue;
    private String lowTemperatureValue;
    private AlexaCardImage highTemperatureArrowImage;
    private AlexaCardImage lowTemperatureArrowImage;

    /**
     * Set only by the public constructor. It is not written to the parcel, so a card rebuilt from
     * a Parcel has a null context, and no parse step reads it.
     */
    Context context;

    /**
     * A null jsonCard skips all parsing, which gives a card with every field null and both lists
     * empty.
     */
    public AlexaCard(Context context, JsonObject jsonCard) {
        this.context = context;
        parseAlexaCardJsonObject(jsonCard);
    }

    /**
     * Reads in exactly the order writeToParcel writes: four strings, two images, the list items,
     * the weather icon, three weather strings, two arrow images, then the forecast items.
     * Reordering either side shifts every later value into the wrong field.
     */
    protected AlexaCard(Parcel in) {
        this.mainTitle = in.readString();
        this.subTitle = in.readString();
        this.cardType = in.readString();
        this.textField = in.readString();
        this.skillIcon = in.readParcelable(AlexaCardImage.class.getClassLoader());
        this.alexaCardImage = in.readParcelable(AlexaCardImage.class.getClassLoader());
        // createTypedArray reads the length and each element written by writeTypedArray through
        // the item CREATOR. The array is copied into a new ArrayList because Arrays.asList alone
        // gives a fixed-size list that could not be appended to.
        AlexaListItem[] alexaListItems = in.createTypedArray(AlexaListItem.CREATOR);
        this.alexaListItems = new ArrayList<>(Arrays.asList(alexaListItems));
        this.currentWeatherIcon = in.readParcelable(AlexaCardImage.class.getClassLoader());
        this.currentWeather = in.readString();
        this.highTemperatureValue = in.readString();
        this.lowTemperatureValue = in.readString();
        this.highTemperatureArrowImage = in.readParcelable(AlexaCardImage.class.getClassLoader());
        this.lowTemperatureArrowImage = in.readParcelable(AlexaCardImage.class.getClassLoader());
        AlexaWeatherForecastListItem[] alexaWeatherForecastListItems = in.createTypedArray(AlexaWeatherForecastListItem.CREATOR);
        this.alexaWeatherForecastListItems = new ArrayList<>(Arrays.asList(alexaWeatherForecastListItems));
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public AlexaCardImage getSkillIcon() {
        return skillIcon;
    }

    public String getCardType() {
        return cardType;
    }

    public String getTextField() {
        return textField;
    }

    public AlexaCardImage getAlexaCardImage() {
        return alexaCardImage;
    }

    public ArrayList<AlexaListItem> getAlexaListItems() {
        return alexaListItems;
    }

    public AlexaCardImage getCurrentWeatherIcon() {
        return currentWeatherIcon;
    }

    public String getCurrentWeather() {
        return currentWeather;
    }

    public String getHighTemperatureValue() {
        return highTemperatureValue;
    }

    public String getLowTemperatureValue() {
        return lowTemperatureValue;
    }

    public AlexaCardImage getHighTemperatureArrowImage() {
        return highTemperatureArrowImage;
    }

    public AlexaCardImage getLowTemperatureArrowImage() {
        return lowTemperatureArrowImage;
    }

    public ArrayList<AlexaWeatherForecastListItem> getAlexaWeatherForecastListItems() {
        return alexaWeatherForecastListItems;
    }

    /**
     * The order of the steps does not change the result because each step writes a separate set of
     * fields. Weather parsing runs for every card, whatever its type.
     */
    private void parseAlexaCardJsonObject(JsonObject alexaCardJsonObject) {
        if (alexaCardJsonObject != null) {
            parseTitle(alexaCardJsonObject);
            parseSkillIcon(alexaCardJsonObject);
            parseCardType(alexaCardJsonObject);
            parseTextField(alexaCardJsonObject);
            parseCardImage(alexaCardJsonObject);
            parseListItems(alexaCardJsonObject);
            parseWeather(alexaCardJsonObject);
        }
    }

    private void parseWeather(JsonObject alexaCardJsonObject) {
        parseCurrentWeatherIcon(alexaCardJsonObject);
        parseTemperatures(alexaCardJsonObject);
        parseWeatherForecast(alexaCardJsonObject);
    }

    /**
     * Each element of "weatherForecast" adds one AlexaWeatherForecastListItem, in array order. A
     * missing "day" or temperature key becomes an empty string rather than null, unlike the
     * card-level fields.
     */
    private void parseWeatherForecast(JsonObject alexaCardJsonObject) {
        JsonArray weatherForecastArray = alexaCardJsonObject.getAsJsonArray("weatherForecast");
        if (weatherForecastArray != null) {
            weatherForecastArray.iterator().forEachRemaining(weatherForecast -> {
                // Created before the image check, so an entry without "image" still gets a
                // non-null icon whose URLs are all null.
                AlexaCardImage weatherForecastIcon = new AlexaCardImage();

                String day = "";
                if (weatherForecast.getAsJsonObject().get("day") != null) {
                    day = weatherForecast.getAsJsonObject().get("day").getAsString();
                }
                String highTemperature = "";
                if (weatherForecast.getAsJsonObject().get("highTemperature") != null) {
                    highTemperature = weatherForecast.getAsJsonObject().get("highTemperature").getAsString();
                }
                String lowTemperature = "";
                if (weatherForecast.getAsJsonObject().get("lowTemperature") != null) {
                    lowTemperature = weatherForecast.getAsJsonObject().get("lowTemperature").getAsString();
                }

                JsonObject weatherForecastIconAsJsonObject = weatherForecast.getAsJsonObject().getAsJsonObject("image");
                if (weatherForecastIconAsJsonObject != null) {
                    JsonArray sources = weatherForecastIconAsJsonObject.getAsJsonArray("sources");
                    if (sources != null) {
                        sources.iterator().forEachRemaining(e -> parseImageElement(e, weatherForecastIcon));
                    }
                }
                alexaWeatherForecastListItems.add(new AlexaWeatherForecastListItem(day, highTemperature, lowTemperature, weatherForecastIcon));
            });
        }
    }

    /**
     * currentWeather is copied as a single string; the high and low blocks are read after it.
     */
    private void parseTemperatures(JsonObject alexaCardJsonObject) {
        JsonElement currentWeatherJson = alexaCardJsonObject.get("currentWeather");
        if (currentWeatherJson != null) {
            currentWeather = currentWeatherJson.getAsString();
        }
        parseHighAndLowTemperatures(alexaCardJsonObject);
    }

    /**
     * Gson's getAsJsonObject returns null for an absent key, and each helper treats null as
     * nothing to parse.
     */
    private void parseHighAndLowTemperatures(JsonObject alexaCardJsonObject) {
        parseHighTemperature(alexaCardJsonObject.getAsJsonObject("highTemperature"));
        parseLowTemperature(alexaCardJsonObject.getAsJsonObject("lowTemperature"));
    }

    /**
     * Value and arrow are read independently: a block with only "value" leaves the arrow image
     * null, and an "arrow" without "sources" is skipped. parseHighTemperature has the same shape
     * for the high block.
     */
    private void parseLowTemperature(JsonObject lowTemperatureJsonObject) {
        if (lowTemperatureJsonObject != null) {
            JsonElement lowTemperatureValueJson = lowTemperatureJsonObject.get("value");
            if (lowTemperatureValueJson != null) {
                lowTemperatureValue = lowTemperatureValueJson.getAsString();
            }
            JsonObject arrowLowTemperatureJsonObject = lowTemperatureJsonObject.getAsJsonObject("arrow");
            if (arrowLowTemperatureJsonObject != null) {
                JsonArray lowTemperatureArrowImageJsonArray = arrowLowTemperatureJsonObject.getAsJsonArray("sources");
                if (lowTemperatureArrowImageJsonArray != null) {
                    // Assigned before iterating because the lambda reads this field on every call,
                    // so the field must already point at the new object.
                    lowTemperatureArrowImage = new AlexaCardImage();
                    lowTemperatureArrowImageJsonArray.iterator().forEachRemaining(e -> parseImageElement(e, lowTemperatureArrowImage));
                }
            }
        }
    }

    private void parseHighTemperature(JsonObject highTemperatureJsonObject) {
        if (highTemperatureJsonObject != null) {
            JsonElement highTemperatureValueJson = highTemperatureJsonObject.get("value");
            if (highTemperatureValueJson != null) {
                highTemperatureValue = highTemperatureValueJson.getAsString();
            }
            JsonObject arrowHighTemperatureJsonObject = highTemperatureJsonObject.getAsJsonObject("arrow");
            if (arrowHighTemperatureJsonObject != null) {
                JsonArray highTemperatureArrowImageJsonArray = arrowHighTemperatureJsonObject.getAsJsonArray("sources");
                if (highTemperatureArrowImageJsonArray != null) {
                    highTemperatureArrowImage = new AlexaCardImage();
                    highTemperatureArrowImageJsonArray.iterator().forEachRemaining(e -> parseImageElement(e, highTemperatureArrowImage));
                }
            }
        }
    }

    /**
     * The icon exists only when a "sources" array exists. An empty array still yields a non-null
     * icon with every URL null.
     */
    private void parseCurrentWeatherIcon(JsonObject alexaCardJsonObject) {
        JsonObject currentWeatherIconJson = alexaCardJsonObject.getAsJsonObject("currentWeatherIcon");
        if (currentWeatherIconJson != null) {
            JsonArray currentWeatherIconImages = currentWeatherIconJson.getAsJsonArray("sources");
            if (currentWeatherIconImages != null) {
                currentWeatherIcon = new AlexaCardImage();
                currentWeatherIconImages.iterator().forEachRemaining(e -> parseImageElement(e, currentWeatherIcon));
            }
        }
    }

    /**
     * Each source object names one of four size slots in "size". Matching is exact and
     * case-sensitive, so "small" or a missing size changes nothing. Sources are applied in array
     * order, so later ones win: [{size:"SMALL",url:"a"},{size:"SMALL",url:"b"}] ends with
     * smallImageUrl "b".
     */
    private void parseImageElement(JsonElement imageElement, AlexaCardImage alexaCardImage) {
        JsonObject imageObject = (JsonObject) imageElement;
        JsonElement size = imageObject.get("size");
        JsonElement url = imageObject.get("url");
        JsonElement darkBackgroundUrl = imageObject.get("darkBackgroundUrl");

        if (size != null) {
            switch (size.getAsString()) {
                case "X-LARGE":
                    // url and darkBackgroundUrl are set independently, so a source that carries
                    // only one of them leaves the other slot as it was.
                    if (url != null) {
                        alexaCardImage.setXLargeImageUrl(url.getAsString());
                    }
                    if (darkBackgroundUrl != null) {
                        alexaCardImage.setxLargeImageDarkBackgroundUrl(darkBackgroundUrl.getAsString());
                    }
                    break;
                case "LARGE":
                    if (url != null) {
                        alexaCardImage.setLargeImageUrl(url.getAsString());
                    }
                    if (darkBackgroundUrl != null) {
                        alexaCardImage.setLargeImageDarkBackgroundUrl(darkBackgroundUrl.getAsString());
                    }
                    break;
                case "MEDIUM":
                    if (url != null) {
                        alexaCardImage.setMediumImageUrl(url.getAsString());
                    }
                    if (darkBackgroundUrl != null) {
                        alexaCardImage.setMediumImageDarkBackgroundUrl(darkBackgroundUrl.getAsString());
                    }
                    break;
                case "SMALL":
                    if (url != null) {
                        alexaCardImage.setSmallImageUrl(url.getAsString());
                    }
                    if (darkBackgroundUrl != null) {
                        alexaCardImage.setSmallImageDarkBackgroundUrl(darkBackgroundUrl.getAsString());
                    }
                    break;
            }
        }
    }

    /**
     * An item without "leftTextField" or "rightTextField" keeps a null text for it.
     */
    private void parseListItems(JsonObject alexaCardJsonObject) {
        // One AlexaListItem is appended per element, in the order of the "listItems" array, and
        // duplicate entries are kept.
        JsonArray listItemsArray = alexaCardJsonObject.getAsJsonArray("listItems");
        if (listItemsArray != null) {
            listItemsArray.iterator().forEachRemaining(alexaListItemJson -> {
                JsonObject alexaListItemJsonObject = (JsonObject) alexaListItemJson;
                JsonElement left = alexaListItemJsonObject.get("leftTextField");
                JsonElement right = alexaListItemJsonObject.get("rightTextField");
                alexaListItems.add(new AlexaListItem(left == null ? null : left.getAsString(), right == null ? null : right.getAsString()));
            });
        }
    }

    /**
     * The card image follows the same pattern as the other images: it stays null unless "image"
     * holds a "sources" array.
     */
    private void parseCardImage(JsonObject alexaCardJsonObject) {
        JsonObject cardImageJsonObject = alexaCardJsonObject.getAsJsonObject("image");
        if (cardImageJsonObject != null) {
            JsonArray sources = cardImageJsonObject.getAsJsonArray("sources");
            if (sources != null) {
                alexaCardImage = new AlexaCardImage();
                sources.iterator().forEachRemaining(e -> parseImageElement(e, alexaCardImage));
            }
        }
    }

    private void parseTextField(JsonObject alexaCardJsonObject) {
        JsonElement textFieldJson = alexaCardJsonObject.get("textField");
        if (textFieldJson != null) {
            textField = textFieldJson.getAsString();
        }
    }

    private void parseCardType(JsonObject alexaCardJsonObject) {
        JsonElement typeJson = alexaCardJsonObject.get("type");
        if (typeJson != null) {
            cardType = typeJson.getAsString();
        }
    }

    private void parseSkillIcon(JsonObject alexaCardJsonObject) {
        JsonObject skillIconJson = alexaCardJsonObject.getAsJsonObject("skillIcon");
        if (skillIconJson != null) {
            JsonArray sources = skillIconJson.getAsJsonArray("sources");
            if (sources != null) {
                skillIcon = new AlexaCardImage();
                sources.iterator().forEachRemaining(e -> parseImageElement(e, skillIcon));
            }
        }
    }

    /**
     * mainTitle and subTitle are read separately, so one can be set while the other stays null.
     */
    private void parseTitle(JsonObject alexaCardJsonObject) {
        JsonElement title = alexaCardJsonObject.get("title");
        if (title != null) {
            JsonElement mainTitleJson = title.getAsJsonObject().get("mainTitle");
            if (mainTitleJson != null) {
                mainTitle = mainTitleJson.getAsString();
            }
            JsonElement subTitleJson = title.getAsJsonObject().get("subTitle");
            if (subTitleJson != null) {
                subTitle = subTitleJson.getAsString();
            }
        }
    }

    @Override
    public String toString() {
        return "AlexaCard{" +
                "context=" + context +
                ", mainTitle='" + mainTitle + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", skillIcon=" + skillIcon +
                ", cardType='" + cardType + '\'' +
                ", textField='" + textField + '\'' +
                ", alexaCardImage=" + alexaCardImage +
                ", alexaListItems=" + alexaListItems +
                ", currentWeatherIcon=" + currentWeatherIcon +
                ", currentWeather='" + currentWeather + '\'' +
                ", highTemperatureValue='" + highTemperatureValue + '\'' +
                ", lowTemperatureValue='" + lowTemperatureValue + '\'' +
                ", highTemperatureArrowImage=" + highTemperatureArrowImage +
                ", lowTemperatureArrowImage=" + lowTemperatureArrowImage +
                ", alexaWeatherForecastListItems=" + alexaWeatherForecastListItems +
                '}';
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null strings and null images are written as they are, because Parcel encodes null for both
     * and the reader restores it. Lists are converted to arrays because the typed-array calls take
     * arrays.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mainTitle);
        dest.writeString(this.subTitle);
        dest.writeString(this.cardType);
        dest.writeString(this.textField);
        dest.writeParcelable(this.skillIcon, flags);
        dest.writeParcelable(this.alexaCardImage, flags);
        dest.writeTypedArray(this.alexaListItems.toArray(new AlexaListItem[this.alexaListItems.size()]), flags);
        dest.writeParcelable(this.currentWeatherIcon, flags);
        dest.writeString(this.currentWeather);
        dest.writeString(this.highTemperatureValue);
        dest.writeString(this.lowTemperatureValue);
        dest.writeParcelable(this.highTemperatureArrowImage, flags);
        dest.writeParcelable(this.lowTemperatureArrowImage, flags);
        dest.writeTypedArray(this.alexaWeatherForecastListItems.toArray(new AlexaWeatherForecastListItem[this.alexaWeatherForecastListItems.size()]), flags);
    }

    /**
     * Android finds this static field by name when it rebuilds a card, for example from Intent
     * extras or a Bundle.
     */
    public static final Creator<AlexaCard> CREATOR = new Creator<AlexaCard>() {
        @Override
        public AlexaCard createFromParcel(Parcel in) {
            return new AlexaCard(in);
        }

        @Override
        public AlexaCard[] newArray(int size) {
            return new AlexaCard[size];
        }
    };

    /**
     * Holds a normal URL and a dark-background URL for each of four sizes, and any of them may be
     * null. getxLargeImageUrl and getXLargeImageUrl, like setxLargeImageUrl and setXLargeImageUrl,
     * are two names for the same field.
     */
    public static class AlexaCardImage implements Parcelable {
        private String smallImageUrl;
        private String smallImageDarkBackgroundUrl;
        private String mediumImageUrl;
        private String mediumImageDarkBackgroundUrl;
        private String largeImageUrl;
        private String largeImageDarkBackgroundUrl;
        private String xLargeImageUrl;
        private String xLargeImageDarkBackgroundUrl;

        /**
         * Reads the eight strings in the order writeToParcel writes them: small, medium, large,
         * then x-large, with each URL before its dark-background URL.
         */
        protected AlexaCardImage(Parcel in) {
            this.smallImageUrl = in.readString();
            this.smallImageDarkBackgroundUrl = in.readString();
            this.mediumImageUrl = in.readString();
            this.mediumImageDarkBackgroundUrl = in.readString();
            this.largeImageUrl = in.readString();
            this.largeImageDarkBackgroundUrl = in.readString();
            this.xLargeImageUrl = in.readString();
            this.xLargeImageDarkBackgroundUrl = in.readString();
        }

        /**
         * Used by the parser: all slots start null and are filled through the setters.
         */
        public AlexaCardImage() {
        }

        @Override
        public String toString() {
            return "AlexaCardImage{" +
                    "smallImageUrl='" + smallImageUrl + '\'' +
                    ", smallImageDarkBackgroundUrl='" + smallImageDarkBackgroundUrl + '\'' +
                    ", mediumImageUrl='" + mediumImageUrl + '\'' +
                    ", mediumImageDarkBackgroundUrl='" + mediumImageDarkBackgroundUrl + '\'' +
                    ", largeImageUrl='" + largeImageUrl + '\'' +
                    ", largeImageDarkBackgroundUrl='" + largeImageDarkBackgroundUrl + '\'' +
                    ", xLargeImageUrl='" + xLargeImageUrl + '\'' +
                    ", xLargeImageDarkBackgroundUrl='" + xLargeImageDarkBackgroundUrl + '\'' +
                    '}';
        }

        public String getSmallImageDarkBackgroundUrl() {
            return smallImageDarkBackgroundUrl;
        }

        public void setSmallImageDarkBackgroundUrl(String smallImageDarkBackgroundUrl) {
            this.smallImageDarkBackgroundUrl = smallImageDarkBackgroundUrl;
        }

        public String getMediumImageDarkBackgroundUrl() {
            return mediumImageDarkBackgroundUrl;
        }

        public void setMediumImageDarkBackgroundUrl(String mediumImageDarkBackgroundUrl) {
            this.mediumImageDarkBackgroundUrl = mediumImageDarkBackgroundUrl;
        }

        public String getLargeImageDarkBackgroundUrl() {
            return largeImageDarkBackgroundUrl;
        }

        public void setLargeImageDarkBackgroundUrl(String largeImageDarkBackgroundUrl) {
            this.largeImageDarkBackgroundUrl = largeImageDarkBackgroundUrl;
        }

        public String getxLargeImageUrl() {
            return xLargeImageUrl;
        }

        public void setxLargeImageUrl(String xLargeImageUrl) {
            this.xLargeImageUrl = xLargeImageUrl;
        }

        public String getxLargeImageDarkBackgroundUrl() {
            return xLargeImageDarkBackgroundUrl;
        }

        public void setxLargeImageDarkBackgroundUrl(String xLargeImageDarkBackgroundUrl) {
            this.xLargeImageDarkBackgroundUrl = xLargeImageDarkBackgroundUrl;
        }

        public String getSmallImageUrl() {
            return smallImageUrl;
        }

        public void setSmallImageUrl(String smallImageUrl) {
            this.smallImageUrl = smallImageUrl;
        }

        public String getMediumImageUrl() {
            return mediumImageUrl;
        }

        public void setMediumImageUrl(String mediumImageUrl) {
            this.mediumImageUrl = mediumImageUrl;
        }

        public String getLargeImageUrl() {
            return largeImageUrl;
        }

        public String getXLargeImageUrl() {
            return xLargeImageUrl;
        }

        public void setLargeImageUrl(String largeImageUrl) {
            this.largeImageUrl = largeImageUrl;
        }

        public void setXLargeImageUrl(String xLargeImageUrl) {
            this.xLargeImageUrl = xLargeImageUrl;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.smallImageUrl);
            dest.writeString(this.smallImageDarkBackgroundUrl);
            dest.writeString(this.mediumImageUrl);
            dest.writeString(this.mediumImageDarkBackgroundUrl);
            dest.writeString(this.largeImageUrl);
            dest.writeString(this.largeImageDarkBackgroundUrl);
            dest.writeString(this.xLargeImageUrl);
            dest.writeString(this.xLargeImageDarkBackgroundUrl);
        }

        public static final Creator<AlexaCardImage> CREATOR = new Creator<AlexaCardImage>() {
            @Override
            public AlexaCardImage createFromParcel(Parcel in) {
                return new AlexaCardImage(in);
            }

            @Override
            public AlexaCardImage[] newArray(int size) {
                return new AlexaCardImage[size];
            }
        };
    }
}
