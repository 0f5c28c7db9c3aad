/*
 * Holds one appointment as five strings set once by the constructor, with no parsing or checks;
 * each getter returns its field unchanged, so null or empty values pass straight through.
 */
package in.soldato.app;

public class AppointmentModel {

    String type, date, time, status, bookedOn;

    public AppointmentModel(String type, String date, String time, String status, String bookedOn) {

        this.type = type;
        this.date = date;
        this.time = time;
        this.status = status;
        this.bookedOn = bookedOn;
    }

    public String getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getStatus() {
        return status;
    }

    public String getBookedOn() {
        return bookedOn;
    }
}
