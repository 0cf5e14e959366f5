// Stand-in for the IronSource SDK's IronSourceSegment: holds age and gender for tests to read back.
package com.ironsource.mediationsdk;

public class IronSourceSegment {
    private int age;
    private String gender;

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
