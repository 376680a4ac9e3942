package com.sydatro.plug;

// Implemented by the host app's service; receives the order result as JSON.
interface CardService {
    void sendData(String data);
}
