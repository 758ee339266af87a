package com.dorvovan.face;

interface OnInitListener {
    void onInitResult(int result);
}
