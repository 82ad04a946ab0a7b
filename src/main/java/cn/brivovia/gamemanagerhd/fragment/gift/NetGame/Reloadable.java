/*
 * Adapters implementing this can refetch their content when bound empty.
 */
package cn.brivovia.gamemanagerhd.fragment.gift.NetGame;

/**
 * 使用这个接口，可以重新加载Adapter的内容
 *
 */
public interface Reloadable {
    public void reloadData();
}
