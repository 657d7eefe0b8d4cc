/*
 * Holds an irregular verb's five forms and an audio URL for each form, all as public fields set by
 * the constructor.
 */
package com.norvotia.learnenglish.entities;

/**
 * An irregular verb: its five forms and the audio URL of each form. The definition is not kept.
 */
public class IrregularVerb {
    public int id;
    public String baseForm;
    public String pastSimple;
    public String pastParticiple;
    public String thirdPerson;
    public String presentParticiple;
    /**
     * Each audio field pairs with the form of the same name, e.g. pastSimpleAudio with pastSimple.
     */
    public String baseFormAudio;
    public String pastSimpleAudio;
    public String pastParticipleAudio;
    public String thirdPersonAudio;
    public String presentParticipleAudio;

    /**
     * The definition argument sits between the forms and the audio URLs and is dropped. Callers
     * must still pass all twelve values in order: id, five forms, definition, then the five audio
     * URLs.
     */
    public IrregularVerb(int id, String baseForm, String pastSimple, String pastParticiple,
                         String thirdPerson, String presentParticiple, String definition,
                         String baseFormAudio, String pastSimpleAudio, String pastParticipleAudio,
                         String thirdPersonAudio, String presentParticipleAudio) {
        this.id = id;
        this.baseForm = baseForm;
        this.pastSimple = pastSimple;
        this.pastParticiple = pastParticiple;
        this.thirdPerson = thirdPerson;
        this.presentParticiple = presentParticiple;
        this.baseFormAudio = baseFormAudio;
        this.pastSimpleAudio = pastSimpleAudio;
        this.pastParticipleAudio = pastParticipleAudio;
        this.thirdPersonAudio = thirdPersonAudio;
        this.presentParticipleAudio = presentParticipleAudio;
    }
}
