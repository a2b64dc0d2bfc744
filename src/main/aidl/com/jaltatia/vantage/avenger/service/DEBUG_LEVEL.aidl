package com.jaltatia.vantage.avenger.service;

parcelable DEBUG_LEVEL;
