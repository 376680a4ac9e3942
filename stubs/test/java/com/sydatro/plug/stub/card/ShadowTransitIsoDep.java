/*
 * Stand-in for the phone's ISO-DEP link (android.nfc.tech.IsoDep) as a Robolectric shadow: IsoDep.get(tag)
 * builds the real object, which keeps its tag; connect and transceive reach the TransitCard of that tag
 * (looked up by tag id), and lose the tag while the card is removed. Register with
 * @Config(shadows = ShadowTransitIsoDep.class).
 */
package com.sydatro.plug.stub.card;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowTransitIsoDep extends ShadowBasicTagTechnology {
    @RealObject
    private IsoDep isoDep;

    @Override
    @Implementation
    protected void connect() throws IOException {
        card();
        super.connect();
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        return card().transceive(data);
    }

    private TransitCard card() throws TagLostException {
        TransitCard card = TransitCard.of(isoDep.getTag());
        if (card == null || card.removed) {
            throw new TagLostException();
        }
        return card;
    }
}
