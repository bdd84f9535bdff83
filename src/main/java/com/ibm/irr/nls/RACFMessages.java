/*
 * Supplies the text of each message the RACF resource controller logs, keyed by its IRRY
 * identifier. A key is looked up and each of its {n} slots is filled by position from the string
 * array passed with it, so a key's text and the array its caller builds must agree on what each
 * position holds.
 */
package com.ibm.irr.nls;

import java.util.ListResourceBundle;

/**
 * The messages of the RACF resource controller (com.ibm.irr.bind), read through the host's
 * CimMessageHandler("RACFMessages", "com.ibm.irr.nls", ...). {0} to {3} are the fill-ins in the
 * order the controller passes them.
 */
public class RACFMessages extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this on the first lookup and keeps the pairs, so each row is a key
     * followed by its pattern. A slot number is an index into the fill-in array, not a place in
     * the text: IRRY015 shows {1} before {0}, and IRRY035 uses {0} and {2}, so its caller still
     * fills position 1. IRRY013 uses {0} to {4}, the five values RACFInternalError.logTheError
     * passes: command, native result, SAF rc, RACF rc and reason code.
     */
    protected Object[][] getContents()
    {   return new Object[][] {
        {"IRRY001", "{0} could not be loaded from {1}."},
        {"IRRY010", "The RACF resource controller stopped on a RACF error; see the messages before."},
        {"IRRY011", "The return information could not be set: cc {0}, rc {1}, reason {2}, {3}."},
        {"IRRY012", "RACF messages: {0} / {1} / {2}"},
        {"IRRY013", "RACF command {0} could not be run: native result {1}, SAF rc {2}, RACF rc {3}, reason code {4}."},
        {"IRRY014", "Native result {0}, SAF rc {1}, RACF rc {2}, reason code {3}."},
        {"IRRY015", "The output of RACF command {1} is not one known for {0}: {2}"},
        {"IRRY020", "{0} is not active, reason code {1}."},
        {"IRRY031", "Request {0} ignored: RACF is not active. Command to run: {1}"},
        {"IRRY032", "Request {0} ignored: execution mode IGNORE."},
        {"IRRY034", "Request {0} accepted."},
        {"IRRY035", "Request {0} is incomplete: keyword {2} is missing."},
        {"IRRY036", "Request {0}: value \"{1}\" of keyword {2} is not valid."},
        {"IRRY037", "Request {0} rewritten as {1}."},
        {"IRRY038", "Request {0} not evaluated: user {2} has no authority in {1}."},
        {"IRRY071", "Request {0} cannot define the object: an earlier request of this run names it."},
        {"IRRY072", "Request {0}: the accessed profile {1} does not exist."},
        {"IRRY073", "Request {0} cannot define the object: it exists."},
        {"IRRY074", "Request {0} cannot alter the object: it does not exist."},
        {"IRRY075", "Request {0}: class {1} does not exist."},
        {"IRRY076", "Request {0}: user {1} to connect does not exist."},
        {"IRRY077", "Request {0}: group {1} to connect to does not exist."},
        {"IRRY078", "Request {0}: user or group {1} does not exist."},
        {"IRRY079", "Request {0} not checked: user {2} has no authority in {1}."},
        {"IRRY091", "Request {0} not run: the policy forbids updates in {1}."},
        {"IRRY092", "Command {0} for request {1} failed."},
        {"IRRY093", "Request {0} skipped: the accessed profile {1} does not exist (ACCEPT)."},
        {"IRRY100", "Command {0} run for request {1}."},
        {"IRRY101", "Simulation: command {0} would be run for request {1}."},
        {"IRRY121", "Undo of {0} not run: the policy forbids updates in {1}."},
        {"IRRY122", "Undo of {0} not run: the policy forbids deletions in {1}."},
        {"IRRY123", "Undo of {0} not run: the object existed before the update."},
        {"IRRY124", "Delete command {0} for {1} failed."},
        {"IRRY125", "Undo of {0}: the object was already deleted."},
        {"IRRY127", "No value was recorded for managed object {0}; it is kept."},
        {"IRRY130", "Delete command {0} run for {1}."},
        {"IRRY131", "Simulation: delete command {0} would be run for {1}."},
        {"IRRY141", "Undo of {0} not checked: user {2} has no authority in {1}."}};
    }
}
