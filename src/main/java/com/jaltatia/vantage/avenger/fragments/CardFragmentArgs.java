/*
 * Holds the single required string argument dataJson for the card destination and converts it to
 * and from a Bundle. Values live in an untyped HashMap keyed by argument name. fromBundle and the
 * Builder are the only ways to fill that map, and both reject a null value with
 * IllegalArgumentException. equals, hashCode and toString depend only on dataJson.
 */
package com.jaltatia.vantage.avenger.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class CardFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private CardFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private CardFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static CardFragmentArgs fromBundle(@NonNull Bundle bundle) {
    CardFragmentArgs __result = new CardFragmentArgs();
    bundle.setClassLoader(CardFragmentArgs.class.getClassLoader());
    // A missing key and a key mapped to null both throw, because the argument has no default
    // value.
    if (bundle.containsKey("dataJson")) {
      String dataJson;
      dataJson = bundle.getString("dataJson");
      if (dataJson == null) {
        throw new IllegalArgumentException("Argument \"dataJson\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("dataJson", dataJson);
    } else {
      throw new IllegalArgumentException("Required argument \"dataJson\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getDataJson() {
    return (String) arguments.get("dataJson");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Only keys present in the map are written, so passing the result back through fromBundle
    // gives an equal instance.
    if (arguments.containsKey("dataJson")) {
      String dataJson = (String) arguments.get("dataJson");
      __result.putString("dataJson", dataJson);
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    CardFragmentArgs that = (CardFragmentArgs) object;
    // An instance with the key and one without it are unequal, even though getDataJson() returns
    // null for the one without.
    if (arguments.containsKey("dataJson") != that.arguments.containsKey("dataJson")) {
      return false;
    }
    if (getDataJson() != null ? !getDataJson().equals(that.getDataJson()) : that.getDataJson() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // For example, with dataJson "a" the result is 31 * 1 + "a".hashCode() = 31 + 97 = 128.
    result = 31 * result + (getDataJson() != null ? getDataJson().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "CardFragmentArgs{"
        + "dataJson=" + getDataJson()
        + "}";
  }

  /**
   * The Builder copies the map, and build() copies it again into the new instance, so later
   * setDataJson calls do not change args that were already built.
   */
  public static class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(CardFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder(@NonNull String dataJson) {
      if (dataJson == null) {
        throw new IllegalArgumentException("Argument \"dataJson\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("dataJson", dataJson);
    }

    @NonNull
    public CardFragmentArgs build() {
      CardFragmentArgs result = new CardFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setDataJson(@NonNull String dataJson) {
      if (dataJson == null) {
        throw new IllegalArgumentException("Argument \"dataJson\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("dataJson", dataJson);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getDataJson() {
      return (String) arguments.get("dataJson");
    }
  }
}
