package com.jaltatia.vantage.avenger.service;

parcelable AudioPlayerInfo;
