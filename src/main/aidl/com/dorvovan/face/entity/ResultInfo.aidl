package com.dorvovan.face.entity;

parcelable ResultInfo;
