// Stand-in for the umeng social SDK's share entity (com.umeng.socialize.bean.SocializeEntity).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
