/*
 * A single unit of work that CallbackHandler runs on its thread via execute.
 */
package cn.brivovia.gamemanagerhd.handler;

public interface Task {
    public void execute();
}
