package com.coloros.oppoguardelf;

/**
 * Binder API of the guard-elf service: other apps switch the power-save mode and read named lists.
 */
interface IGuardElfAIDLInterface {
    void onChiefPrefChanged(boolean enabled);
    List<String> getList(String lst);
}
