package com.jaltatia.vantage.avenger.service;

import com.jaltatia.vantage.avenger.service.AudioPlayerInfo;
import com.jaltatia.vantage.avenger.service.FocusState;

// Cards that the voice engine renders.
interface ICardCallback {
    void renderTemplateCard(String jsonPayload, in FocusState focusState);
    void renderPlayerInfoCard(String jsonPayload, in AudioPlayerInfo audioPlayerInfo, in FocusState focusState);
    void clearPlayerInfoCard();
    void clearTemplateCard();
    int getId();
}
