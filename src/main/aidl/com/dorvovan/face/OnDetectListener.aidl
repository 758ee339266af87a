package com.dorvovan.face;

import com.dorvovan.face.entity.ResultInfo;

interface OnDetectListener {
    void onDetectResult(int result, in ResultInfo resultInfo);
}
