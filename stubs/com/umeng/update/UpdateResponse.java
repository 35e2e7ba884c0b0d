/* Stand-in for Umeng update's answer: details of a found update (none is ever found). */
package com.umeng.update;

public class UpdateResponse {
}
