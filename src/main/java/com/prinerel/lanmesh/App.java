package com.prinerel.lanmesh;

import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.prinerel.lanmesh.core.AppCore;
import com.prinerel.lanmesh.net.NetService;

/**
 * Application entry. Applies the persisted theme via AppCompat night mode and
 * starts {@link NetService}.
 *
 * <p>Setting the night mode and starting the service are each wrapped in
 * try/catch so a failure there does not crash the process on launch.
 */
/**
 * 应用入口
 * - App：程序最开始执行的地方（应用启动的时候，只会初始化一次）
 */
public class App extends MultiDexApplication {
    /**
     *  App 启动一开始就读出主题设定，在启动 NetService 之前先行生效
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //==================主题切换===========================
        //根据主题设定初始化程序app的风格颜色什么的（比如暗黑模式）
        int mode;
        switch (AppCore.get(this).prefs.themeMode()) { //AppCore.get(this) 项目单例类，prefs（设置管理类）读取保存的主题模式
            case 1: mode = AppCompatDelegate.MODE_NIGHT_NO; break;  //浅色
            case 2: mode = AppCompatDelegate.MODE_NIGHT_YES; break; //深色
            // Any stored value other than 1 or 2 follows the system.
            default: mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM; break;//跟随系统
        }
        // Set before any activity exists so the first screen inflates in the chosen mode; if it
        // throws, the default night mode stays.
        try { AppCompatDelegate.setDefaultNightMode(mode); } catch (Throwable ignored) {}

        //==================后台服务==========================
        //启动 NetService，负责后台网络任务
        try {
            // If this throws, the app still launches, just without the service.
            startService(new Intent(this, NetService.class));
        } catch (Throwable ignored) {}
    }
}
