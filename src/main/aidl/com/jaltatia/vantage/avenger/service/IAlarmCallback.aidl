package com.jaltatia.vantage.avenger.service;

// Alarms that the voice engine sounds.
interface IAlarmCallback {
    void turnOnAlarm();
    void turnOffAlarm();
    int getId();
}
