package com.gionee.common.theme;

import com.gionee.common.theme.ThemeHelper;

interface IThemeManagerService {
    void init();
    ThemeHelper getThemeHelper();
    String getSysPkgNames();
    void setThemeToggleFlag(int val);
    int getThemeToggleFlag();
    void updateConfiguration(String path);
    void updateThemeStyle(in List<String> appStyles);
    String getAppThemeStyle(int module);
    String getAppStyle(int module);
}
