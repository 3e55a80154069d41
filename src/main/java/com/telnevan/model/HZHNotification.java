/*
 * A notification message carrying a long id and two nested coders, data and tag. writeProperties
 * and readProperties fill the hooks inherited from HZHCoder, handling the fields in the order id,
 * data, tag. readResume reads the same order one field at a time and remembers its place in
 * currentStep between calls, so all three orders must stay identical.
 */
package com.telnevan.model;

import com.telnevan.HZHCoder;
import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.io.IAppendableInput;

import java.io.IOException;

public class HZHNotification extends HZHCoder implements IResumableCoder {
    /**
     * Must equal the number of cases handled in readResume.
     */
    final static int FIELD_COUNT = 3;

    public static final int HZHTYPE = 3003;

    private static final long serialVersionUID = 5270144177837453823L;
    private long id;// identifier of notification
    private ICoder data;
    private ICoder tag;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ICoder getData() {
        return data;
    }

    public void setData(ICoder data) {
        this.data = data;
    }

    public ICoder getTag() {
        return tag;
    }

    public void setTag(ICoder tag) {
        this.tag = tag;
    }

    @Override
    protected void writeProperties(IOutput output) throws IOException {
        write(this.id, output);
        write(this.data, output);
        write(this.tag, output);
    }

    @Override
    protected void readProperties(IInput input) throws IOException {
        this.id = readLong(input);
        this.data = readObject(input);
        this.tag = readObject(input);
    }

    /**
     * Deep copy: data and tag are cloned when non-null, and null stays null.
     */
    @Override
    public ICoder clone() {
        HZHNotification cloned = new HZHNotification();
        cloned.id = this.id;
        if (this.data != null)
            cloned.data = this.data.clone();
        if (this.tag != null)
            cloned.tag = this.tag.clone();
        return cloned;
    }

    /**
     * Index of the next field readResume will read; only reset sets it back to 0.
     */
    int currentStep = 0;

    @Override
    public void reset() {
        currentStep = 0;
    }

    /**
     * A field whose read is incomplete leaves currentStep unchanged, so the next call retries that
     * field. Once all three fields are read, currentStep stays at 3 and later calls read nothing
     * until reset.
     */
    @Override
    public void readResume(IAppendableInput input, IAppendableInput.Context result) throws IOException {
        while (currentStep < FIELD_COUNT) {
            switch (currentStep) {
                case 0:
                    this.id = input.readLong(result);
                    break;
                case 1:
                    this.data = input.readObject(result);
                    break;
                case 2:
                    this.tag = input.readObject(result);
                    break;
                default:
                    break;
            }
            if (result.getResult()) {
                currentStep++;
            } else {
                break;
            }
        }
    }

    @Override
    public int getTypeId() {
        return HZHTYPE;
    }

    @Override
    public boolean supportLazyLoad() {
        return true;
    }

}
