package setup;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.cloudbus.cloudsim.File;
import org.cloudbus.cloudsim.Log;
import org.cloudbus.cloudsim.UtilizationModelFull;
import org.cloudbus.cloudsim.core.SimEntity;
import org.cloudbus.cloudsim.core.SimEvent;
import org.cloudbus.cloudsim.distributions.ContinuousDistribution;
import org.cloudbus.cloudsim.distributions.ExponentialDistr;
import org.cloudbus.cloudsim.distributions.GammaDistr;
import org.cloudbus.cloudsim.distributions.LognormalDistr;
import org.cloudbus.cloudsim.distributions.LomaxDistribution;
import org.cloudbus.cloudsim.distributions.ParetoDistr;
import org.cloudbus.cloudsim.distributions.UniformDistr;
import org.cloudbus.cloudsim.distributions.WeibullDistr;
import org.cloudbus.cloudsim.core.CloudSimTags;

/**
 * CloudletFileBroker represente un broker qui possede des cloudlets avec des dependances de fichiers et qui les soumet aux differents datacenters.
 */

public class CloudletFileBroker extends SimEntity {
    /**
     * The cloudlet list with file.
     */
    private List<CloudletForFile> cloudletList;
    /**
     * The file list.
     */
    private List<File> fileList;
    /**
     * The mips total.
     * */
    private int mipsTotal = 0;

    /**
     * Vrai si tel est le cas on soumet les dernière cloudlet en premier.
     */
    private boolean isReverse = false;
    /**
     * Temps de soumission maximum.
     */
    private int maxSubmissionTime = 0;
    /**
     * Temps de soumission.
     */
    private double timeSend;

    /**
     * Distribution des temps de soumission des cloudlets.
     */
    private ContinuousDistribution rngCloudlet;
    /**
     * Distribution du choix de fichier des cloudlets.
     */
    private ContinuousDistribution rngFile;
    /**
     * Nombre de fichier à répartir entre les cloudlets.
     */
    private int nbFile = 0;

    /**
     * Le temps par défault pour commencer à soumettre les clousdlets.
     */
    private int startingTime;

    /**
     * La proportion constante de cloudlet à soumettre au temps d'introduction.
     */
    private double propIntro;


    /**
     * Instantiates a new cloudlet broker with a maximum submission time of 3000 and 30 files.
     *
     * @param name               the name label
     */
    public CloudletFileBroker(String name) {
        super(name);
        this.maxSubmissionTime = 3000;
        this.rngCloudlet = new UniformDistr(0, this.maxSubmissionTime);
        this.nbFile = 30;
        this.rngFile = new UniformDistr(0, this.nbFile);
        this.startingTime = 0;
        this.propIntro = 1;
    }

    /**
     * Instantiates a new cloudlet broker.
     *
     * @param tempsMaxSoumission : temps de soumission maximum
     * @param nbFile             : number of files
     * @param name               the name label
     */
    public CloudletFileBroker(String name, int tempsMaxSoumission, int nbFile) {
        super(name);
        this.maxSubmissionTime = tempsMaxSoumission;
        this.rngCloudlet = new UniformDistr(0, this.maxSubmissionTime);
        this.nbFile = nbFile;
        this.rngFile = new UniformDistr(0, nbFile);
        this.startingTime = 0;
        this.propIntro = 1;
    }

    /**
     * Instantiates a new cloudlet broker.
     *
     * @param tempsMaxSoumission : temps de soumission maximum
     * @param nbFile             : number of files
     * @param reverse            : si vrais on soumet les cloudlets à la dernière case en premier
     * @param name               the name label
     */
    public CloudletFileBroker(String name, int tempsMaxSoumission, int nbFile, boolean reverse) {
        super(name);
        this.maxSubmissionTime = tempsMaxSoumission;
        this.rngCloudlet = new UniformDistr(0, this.maxSubmissionTime);
        this.nbFile = nbFile;
        this.rngFile = new UniformDistr(0, nbFile);
        this.isReverse = reverse;
        this.startingTime = 0;
        this.propIntro = 1;
    }

    /**
     * Schedules the submission of all cloudlets when the simulation starts.
     */
    @Override
    public void startEntity() {
        // Overwritten for each submitted cloudlet before use.
        int cntFile = 0; //DEFAULT FILE
        CloudletForFile cl;
        int cntCl = this.cloudletList.size(); //DEFAULT CLOUDLET ID
        UtilizationModelFull umodel = new UtilizationModelFull();

        // Both id lists are built from the submitted cloudlets; an empty cloudlet list leaves them
        // empty and the modulo picks in the introduction loop then divide by zero.
        List<Integer> brokers = this.getBrokerIds();//GET BROKERS: i take all the broker ids from cloudletList
        List<Integer> vms = this.getVmIds();//GET VMS: i take all the vms ids from cloudletList
        //Submitting extra cloudlets at each step of the introduction period
        //Evaluate the propotion of cloudlets to submit at each step


        for (int i = 1; i < this.startingTime; i++){
            // Cloudlets per introduction step is the cloudlet count times propIntro over the
            // submission window, at least 1. Example: 600 cloudlets, propIntro 1, window 3000
            // gives round(0.2) = 0, raised to 1 per step.
            for (int j = 0; j < Math.max(1, Math.round(cloudletList.size() * this.propIntro / this.maxSubmissionTime)); j++){

                // Extra cloudlets take their id from cntCl, which starts at the size of the
                // submitted list, so their ids follow the submitted ones; files, brokers and VMs
                // are picked round robin from that counter.
                File tmp = this.fileList.get(cntCl % this.fileList.size());
                cl = new CloudletForFile(cntCl, 500, 1, tmp.getSize(), tmp.getSize(), umodel, umodel, umodel);
                cl.setUserId(brokers.get(cntCl % brokers.size())); //Assigning broker
                cl.setVmId(vms.get(cntCl % vms.size())); //Assigning vm
                cl.addRequiredFile(tmp.getName()); //ASSSIGNING FILE
                // Each introduction cloudlet is sent straight to its broker at step i, one tag 21
                // event per cloudlet.
                schedule(cl.getUserId(), i, CloudSimTags.CLOUDLET_SUBMIT, cl);
                cntCl++;
            }
        }

        double time = this.startingTime;
        // The submission window is shifted by the introduction period, so from here on
        // maxSubmissionTime is an absolute end time; calling startEntity twice would shift it
        // again.
        this.maxSubmissionTime += this.startingTime;
        for(CloudletForFile cloudlet: cloudletList){
            // The sample is rounded down before indexing, so the default uniform draw over 0 to
            // nbFile gives an index from 0 to nbFile - 1, which must stay below the size of fileList.
            cntFile = (int) Math.floor(this.rngFile.sample()); //GET DIFF FILE INDEX
            File tmp = this.fileList.get(cntFile);
            cloudlet.addRequiredFile(tmp.getName());  //ASSIGNING FILE
            cloudlet.setCloudletFileSize(tmp.getSize()); //ASSIGNING SIZE
            // Cloudlets are sent one per time unit from startingTime until the shifted end time is
            // reached; only the rest get a drawn submission time.
            if(time < this.maxSubmissionTime) {
                //Les premier cloudlets sont envoyés à chaque tour.
                schedule(cloudlet.getUserId(), time, CloudSimTags.CLOUDLET_SUBMIT, cloudlet);
                time ++;
            } else {
                //Une fois la période d'initialisation passée alors on est dans la période de soumission classique
                timeSend = this.startingTime + this.rngCloudlet.sample();
                // A drawn time past the window is replaced by a fresh uniform draw inside
                // startingTime to the shifted end time.
                if(timeSend > this.maxSubmissionTime){
                    timeSend = UniformDistr.sample(new Random(), this.startingTime, this.maxSubmissionTime);
                }
                if(this.isReverse){
                    // Mirrors the time inside the window, so early draws become late submissions.
                    // Example: start 100, end 3100, draw 400 gives 2800.
                    timeSend = this.maxSubmissionTime - timeSend + this.startingTime;
                }
                // Only reached when startingTime is negative or the distribution yields values
                // that push the time below zero.
                if(timeSend < 0){
                    //Un temps de soumission négatif est ramené à 0.
                    timeSend = 0;
                }
                schedule(cloudlet.getUserId(), timeSend, CloudSimTags.CLOUDLET_SUBMIT, cloudlet);
            }

        }

    }

    /**
     * Process the events sent by the CIS.
     *
     * @param ev cloudsim sim event
     */
    @Override
    public void processEvent(SimEvent ev) {
        // This broker only schedules events at start and handles none itself.
        Log.printLine(getName() + ": unknown event type");
    }

    @Override
    public void shutdownEntity() {
        Log.printLine("mips total = " + mipsTotal);
    }

    /**
     * Used to send the cloudlets from the simulation to the broker
     *
     * @param list the cloudlets
     */
    public void submitCloudlet(List<CloudletForFile> list) {
        // The list is kept as given, not copied, and the MIPS total is recomputed from zero on
        // each call.
        this.cloudletList = list;
        this.mipsTotal = 0;
        for (CloudletForFile cl : list) {
            // The cloudlet length is a long, so the compound assignment narrows it into the int
            // total.
            this.mipsTotal += cl.getCloudletLength();
        }
    }

    /**
     * Return the cloudlets submited to the broker
     * @return the cloudlet list
     */
    public List<CloudletForFile> getCloudletList(){
    	return cloudletList;
    }

    /**
     * Used to send the files from the simulation to the cloudlet broker
     *
     * @param list the files
     */
    public void submitFiles(List<File> list) {
        fileList = list;
    }

    /**
     * Returns the fileList list submited to the broker
     * @return the file list
     */
    public List<File> getFileList(){
        return this.fileList;
    }

    /**
     * Permet de set la distribution cloudlet
     * @param s type distribution
     * @param param parmametreDistribution
     */
    public void setCloudletDistrib(String s, int... param)   {
        // The new distribution replaces the default drawn submission times; its samples are added
        // to startingTime.
        this.rngCloudlet = setDistrib(s, param);
    }

    /**
     * Permet de set la distribution fichier.
     * @param s type distribution
     * @param param parmametreDistribution
     */
    public void setFileDistrib(String s, int... param) {
        // The samples are used as file indexes after rounding down, so the distribution range has to
        // fit the file list size.
        this.rngFile = setDistrib(s, param);
    }

    /**
     * Permet de définir le temps d'introduction.
     * @param time temps introduction
     */
    public void setStartingTime(int time){
        this.startingTime = time;
    }

    /**
     * Permet d'avoir le temps d'introduction par defaut.
     * @return temps introduction.
     */
    public int getStartingTime(){
        return this.startingTime;
    }

    /**
     * Permet de définir la propotion de cloudlets introduits au temps d'initialisation.
     * @param p proportion de cloudlet
     */
    public void setPropIntro(double p){
        this.propIntro = p;
    }

    /**
     * Permet d'obtenir la proportion de cloudlet au temps d'introduction.
     * @return proportion cloudlet
     */
    public double getPropIntro(){
        return this.propIntro;
    }


    /**
     * Thoses distributions could take diverse Type of parametres. They're the same as we define it on diff file in the
     * distributions folder.
     * @param type distibution type
     * @param param differents parameters
     * @return distribution final for the Dist Arg in argument
     */
    private ContinuousDistribution setDistrib(String type, int... param)  {
        switch (type) {
            // Parameters are read by position; passing fewer than the chosen distribution takes
            // throws ArrayIndexOutOfBoundsException.
            case  "UniformDistr":     return new UniformDistr(param[0], param[1]);
            case "ExponentialDistr":   return new ExponentialDistr(param[0]);
            case "GammaDistr":          return new GammaDistr(param[0], param[1]);
            case "LomaxDistribution":   return new LomaxDistribution(param[0], param[1], param[2]);
            case "LognormalDistr":  return new LognormalDistr(param[0], param[1]);

            case "ParetoDistr":        return new ParetoDistr(param[0], param[1]);
            case "WeibullDistr":         return new WeibullDistr(param[0], param[1]);
            case "ZipfDistr":             return new ZipfDistr(param[0], param[1]);

        }
        System.out.println("Distribution that do not exist : you should refer to cloudsim distributions");
        // An unknown name falls back to a uniform distribution over 0 to the current
        // maxSubmissionTime.
        return new UniformDistr(0, this.maxSubmissionTime); // Default is uniform
    }

    /**
     * Returns a update BrokerList
     *
     * @return the distinct broker ids of the cloudlets
     */
    private List<Integer> getBrokerIds() {
        // Ids are kept in first-seen order without duplicates, which fixes the round robin order
        // used for extra cloudlets.
        List<Integer> ids = new ArrayList<Integer>();
        for (CloudletForFile cl : this.cloudletList) {
            if (!ids.contains(cl.getUserId())) {
                ids.add(cl.getUserId());
            }
        }
        return ids;
    }

    /**
     * Returns a update VmList
     *
     * @return the distinct vm ids of the cloudlets
     */
    private List<Integer> getVmIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (CloudletForFile cl : this.cloudletList) {
            if (!ids.contains(cl.getVmId())) {
                ids.add(cl.getVmId());
            }
        }
        return ids;
    }
}
