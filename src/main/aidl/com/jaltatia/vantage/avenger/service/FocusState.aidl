package com.jaltatia.vantage.avenger.service;

parcelable FocusState;
