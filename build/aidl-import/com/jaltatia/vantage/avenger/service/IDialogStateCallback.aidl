package com.jaltatia.vantage.avenger.service;

// Declared for imports only: its Java is the hand-written IDialogStateCallback.java.
interface IDialogStateCallback {
    void onIdle();
    void onListening();
    void onExpecting();
    void onThinking();
    void onSpeaking();
    void onFinished();
    int getId();
}
