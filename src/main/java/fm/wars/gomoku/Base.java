/*
 * Empty class with no members; BaseAlertNoticeStub extends it.
 */
package fm.wars.gomoku;

public class Base {
}
