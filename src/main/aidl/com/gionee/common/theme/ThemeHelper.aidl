package com.gionee.common.theme;

parcelable ThemeHelper;
