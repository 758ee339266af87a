/*
 * Results of a card search: the card found (code 0), a failed read (-5999) or the timeout (-3);
 * a bad swipe and several cards in the field are reported while the search goes on.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public interface OnCardInfoListener {

    void onCardInfo(int retCode, CardInfoEntity cardInfo);

    void onSwipeIncorrect();

    void onMultipleCards();
}
