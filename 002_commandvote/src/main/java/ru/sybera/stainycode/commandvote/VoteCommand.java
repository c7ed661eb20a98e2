/*
 * Handles the commandvote command for players only: a first argument of yes, no, delete,
 * deleteall, cancel, cancelall or info picks an action, and any other first argument is taken as
 * the name of a new voting. Each action checks a permission and the argument count, then whether
 * the named voting exists, before it changes anything, and reports errors in chat with
 * Core.prefix. Votes are added to the voting's yes, no and allVoters collections, which the loop
 * in Core reads every second to decide the result. Creation checks the vote count, timeout and
 * repeat against the Core bounds and disabled words, then builds a Voting.
 */
package ru.sybera.stainycode.commandvote;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class VoteCommand implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Votes and offerors are tracked by player name, so console senders are refused.
        if(!( sender instanceof Player)) {
            sender.sendMessage("Console is not allowed!");
            return false;
        } else {
            Player p = (Player) sender;
            // With no arguments the help is printed; returning false makes Bukkit also show the
            // command's usage text.
            if( args.length == 0) {
                p.sendMessage("§8§m                                        ");
                p.sendMessage("§c§lCommandVote");
                p.sendMessage("§c/" + label + " <Name> <VotesAmount> <Command> [Timeout] [Repeat] §7- Create voting");
                p.sendMessage("§c/" + label + " delete <Name> §7- Delete voting");
                p.sendMessage("§c/" + label + " cancel <Name> §7- Cancel voting");
                p.sendMessage("§c/" + label + " yes <Name> §7- Vote FOR");
                p.sendMessage("§c/" + label + " no <Name> §7- Vote AGAINST");
                p.sendMessage("§c/" + label + " info <Name> §7- Info about the voting");
                p.sendMessage("§c/" + label + " deleteall §7- Delete all votings");
                p.sendMessage("§c/" + label + " cancelall §7- Cancel all votings");
                return false;
            }
            Voting v;
            // Actions are matched case-insensitively before creation, so no new voting can be
            // named yes, info or any other action word.
            switch( args[0].toLowerCase()) {
                case "yes":
                    // Checks run in this order: permission, argument count, existence, active
                    // state, earlier vote, own voting; the first failure returns false.
                    if( !p.hasPermission("cvote.vote.yes")) {
                        p.sendMessage(Core.prefix + Core.noPerm);
                        return false;
                    }
                    if( args.length != 2) {
                        p.sendMessage(Core.prefix + "§7Using: §c/" + label + " yes <Name>");
                        return false;
                    }
                    v = Voting.getByName( args[1]);
                    if( v == null) {
                        p.sendMessage(Core.prefix + "§7This voting doesn't exist!");
                        return false;
                    }
                    if( !v.active) {
                        p.sendMessage(Core.prefix + "§7Voting is disabled at this moment!");
                        return false;
                    }
                    // allVoters holds both yes and no voters, so a player gets one vote across
                    // both sides.
                    if( v.allVoters.contains(p.getName())) {
                        p.sendMessage(Core.prefix + "§7You had already voted!");
                        return false;
                    }
                    if( v.offeror.equalsIgnoreCase(p.getName())) {
                        p.sendMessage(Core.prefix + "§7You can't vote in your voting!");
                        return false;
                    }
                    // Each yes adds one to the net count that Core compares with needVotes.
                    v.yesVoters.add(p.getName());
                    v.allVoters.add(p.getName());
                    p.sendMessage(Core.prefix + Core.voteConsider);
                    break;
                case "no":
                    if( !p.hasPermission("cvote.vote.no")) {
                        p.sendMessage(Core.prefix + Core.noPerm);
                        return false;
                    }
                    if( args.length != 2) {
                        p.sendMessage(Core.prefix + "§7Using: §c/" + label + " no <Name>");
                        return false;
                    }
                    v = Voting.getByName( args[1]);
                    if( v == null) {
                        p.sendMessage(Core.prefix + "§7This voting doesn't exist!");
                        return false;
                    }
                    if( !v.active) {
                        p.sendMessage(Core.prefix + "§7Voting is disabled at this moment!");
                        return false;
                    }
                    if( v.allVoters.contains(p.getName())) {
                        p.sendMessage(Core.prefix + "§7You had already voted!");
                        return false;
                    }
                    if( v.offeror.equalsIgnoreCase(p.getName())) {
                        p.sendMessage(Core.prefix + "§7You can't vote in your voting!");
                        return false;
                    }
                    // Each no subtracts one from the net count: 3 yes and 1 no give 2.
                    v.noVoters.add(p.getName());
                    v.allVoters.add(p.getName());
                    p.sendMessage( Core.prefix + Core.voteConsider);
                    break;
                case "delete":
                    if( !p.hasPermission("cvote.adm.delete")) {
                        p.sendMessage(Core.prefix + Core.noPerm);
                        return false;
                    }
                    if( args.length != 2) {
                        p.sendMessage(Core.prefix + "§7Using: §c/" + label + " delete <Name>");
                        return false;
                    }
                    v = Voting.getByName( args[1]);
                    if( v == null) {
                        p.sendMessage(Core.prefix + "§7This voting doesn't exist!");
                        return false;
                    }
                    // Stops the voting and then deletes it; deleteall uses the same pair of calls
                    // on every voting.
                    v.disable();
                    v.delete();
                    p.sendMessage(Core.prefix + "§7Voting was successfully stopped and deleted!");
                    break;
                case "deleteall":
                    if( !p.hasPermission("cvote.adm.deleteall")) {
                        p.sendMessage(Core.prefix + Core.noPerm);
                        return false;
                    }
                    if( args.length != 1) {
                        p.sendMessage(Core.prefix + "§7Using: §c/" + label + " deleteall");
                        return false;
                    }
                    // Applies disable and delete to every voting, whatever its state.
                    for( Voting vv : Voting.votings) {
                        vv.disable();
                        vv.delete();
                    }
                    p.sendMessage(Core.prefix + "§7All votings were successfully stopped and deleted!");
                    break;
                case "cancel":
                    if( !p.hasPermission("cvote.adm.cancel")) {
                        p.sendMessage(Core.prefix + Core.noPerm);
                        return false;
                    }
                    if( args.length != 2) {
                        p.sendMessage( Core.prefix + "§7Using: §c/" + label + " cancel <Name>");
                        return false;
                    }
                    v = Voting.getByName( args[1]);
                    if( v == null) {
                        p.sendMessage( Core.prefix + "§7This voting doesn't exist!");
                        return false;
                    }
                    // Unlike delete, only disable is called here.
                    v.disable();
                    p.sendMessage( Core.prefix + "§7Voting was successfully stopped!");
                    break;
                case "cancelall":
                    if( !p.hasPermission("cvote.adm.cancelall")) {
                        p.sendMessage(Core.prefix + Core.noPerm);
                        return false;
                    }
                    if( args.length != 1) {
                        p.sendMessage( Core.prefix + "§7Using: §c/" + label + " cancelall");
                        return false;
                    }
                    for( Voting vv : Voting.votings) {
                        vv.disable();
                    }
                    p.sendMessage(Core.prefix + "§7All votings were successfully stopped!");
                    break;
                case "info":
                    if( !p.hasPermission("cvote.vote.info")) {
                        p.sendMessage(Core.prefix + Core.noPerm);
                        return false;
                    }
                    if( args.length != 2) {
                        p.sendMessage(Core.prefix + "§7Using: §c/" + label + " info <Name>");
                        return false;
                    }
                    v = Voting.getByName( args[1]);
                    if( v == null) {
                        p.sendMessage(Core.prefix + "§7This voting doesn't exist!");
                        return false;
                    }
                    // Same net value Core uses; it is shown in dark green when zero or above and
                    // dark red when negative, so 1 yes and 4 no show -3.
                    int count = v.yesVoters.size() - v.noVoters.size();
                    p.sendMessage(Core.prefix + "§7Info about voting §e" + v.name);
                    p.sendMessage( " §7– Command: §e/" + v.cmd);
                    p.sendMessage( " §7– Offeror: §e" + v.offeror);
                    p.sendMessage( " §7– Enabled: " + (v.active ? "§aYES" : "§cNO"));
                    p.sendMessage( " §7– Need Votes: §e" + v.needVotes);
                    // Repeat and timeout appear only when positive, because creation stores -1 for
                    // an unused one.
                    if( v.repeat > 0) p.sendMessage( " §7– Repeat in: §e" + v.repeat+ "с");
                    if( v.timeout > 0) p.sendMessage( " §7– Timeout: §e" + v.timeout + "с");
                    p.sendMessage( " §7– Times Played: §e" + v.timesplayed);
                    p.sendMessage( " §7– For/Against/All/Result: §a" + v.yesVoters.size() + "§8/§c" + v.noVoters.size() + "§8/§7" + v.allVoters.size() + "§8/" + (count >= 0? "§2" + count : "§4" + count));
                    break;
                default:
                    // Creation form: name, required net votes, command as a single argument, then
                    // an optional timeout and repeat in seconds, for 3 to 5 arguments in all.
                    if(args.length < 3 || args.length > 5) {
                        p.sendMessage(Core.prefix + "§7Using: §c/" + label + " <Name> <VotesAmount> <Command> [Timeout] [Repeat]");
                        return false;
                    }
                    // Timeout and repeat are passed as -1, and Core checks both for > 0, so this
                    // voting is one-off and passes as soon as net votes reach need.
                    if( args.length == 3) { // no timeout and no repeat
                        if( !p.hasPermission("cvote.create.notimed")) {
                            p.sendMessage(Core.prefix + Core.noPerm);
                            return false;
                        }
                        int need;
                        // need must parse and be at least 1; both 0 and abc get the same message.
                        try { need = Integer.parseInt(args[1]); } catch( NumberFormatException e) { p.sendMessage(Core.prefix + "§7Wrong amount of votes!"); return false; }
                        if( need < 1) { p.sendMessage(Core.prefix + "§7Wrong amount of votes!"); return false; }
                        
                        // Names must be unused, because getByName looks votings up by name.
                        v = Voting.getByName( args[ 0]);
                        if( v != null) {
                            p.sendMessage(Core.prefix + "§7This voting already exists!");
                            return false;
                        }
                        
                        // Substring test, ignoring case: with op as a disabled word, a command of
                        // stop is refused too.
                        for (String s : Core.words) {
                            if(args[2].toLowerCase().contains(s.toLowerCase())) {
                                p.sendMessage( Core.prefix + "§7Your command contains disabled words!");
                                return false;
                            }
                        }
                        
                        // timesplayed starts at 0, and send() is called at once here.
                        v = new Voting(args[0], args[2], p.getName(), need, -1, -1, -1, -1, 0);
                        p.sendMessage(Core.prefix + "§7Voting §e" + args[0] + " §7was successfully created!");
                        v.send();
                        break;
                    }
                    if( args.length == 4) {
                        // The timed form needs its own permission.
                        if( !p.hasPermission("cvote.create.timed")) {
                            p.sendMessage(Core.prefix + Core.noPerm);
                            return false;
                        }
                        int need;
                        try { need = Integer.parseInt(args[1]); } catch( NumberFormatException e) { p.sendMessage(Core.prefix + "§7Wrong amount of votes!"); return false; }
                        if( need < 1) { p.sendMessage(Core.prefix + "§7Wrong amount of votes!"); return false; }
                        int tt;
                        try { tt = Integer.parseInt(args[3]); } catch( NumberFormatException e) { p.sendMessage(Core.prefix + "§7Wrong timeout time!"); return false; }
                        // A timeout below 1 is accepted only with cvote.create.notimed; Core then
                        // treats the voting as untimed, because it checks timeout > 0.
                        if( tt < 1) if( !p.hasPermission("cvote.create.notimed")) { p.sendMessage(Core.prefix + "§7Wrong timeout time!"); return false; }
                        // The bounds are exclusive: with min-timeout 10 and max-timeout 600, both
                        // 10 and 600 are refused while 11 and 599 pass; non-positive values skip
                        // this check.
                        if( tt > 0 && (tt <= Core.minTimeout || tt >= Core.maxTimeout)) { p.sendMessage(Core.prefix + "§7Timeout time must be greater than §e" + Core.minTimeout + " §7and lower than §e" + Core.maxTimeout + "§7!"); return false; }
                        
                        v = Voting.getByName( args[ 0]);
                        if( v != null) {
                            p.sendMessage(Core.prefix + "§7This voting already exists!");
                            return false;
                        }
                        
                        for (String s : Core.words) {
                            if(args[2].toLowerCase().contains(s.toLowerCase())) {
                                p.sendMessage( Core.prefix + "§7Your command contains disabled words!");
                                return false;
                            }
                        }
                        
                        // The timeout is passed twice, as the total and as the starting countdown;
                        // repeat -1 makes the voting one-off.
                        v = new Voting(args[0], args[2], p.getName(), need, tt, tt, -1, -1, 0);
                        p.sendMessage( Core.prefix + "§7Voting §e" + args[0] + " §7was successfully created!");
                        v.send();
                        break;
                    }
                    // No permission is checked before parsing; this form is gated by
                    // cvote.create.timed.timer only after the repeat value has been checked.
                    if( args.length == 5) {
                        int need;
                        try { need = Integer.parseInt(args[1]); } catch( NumberFormatException e) { p.sendMessage(Core.prefix + "§7Wrong amount of votes!"); return false; }
                        if( need < 1) { p.sendMessage(Core.prefix + "§7Wrong amount of votes!"); return false; }
                        int tt;
                        try { tt = Integer.parseInt(args[3]); } catch( NumberFormatException e) { p.sendMessage(Core.prefix + "§7Wrong timeout time!"); return false; }
                        // In this form a non-positive timeout needs cvote.create.notimed.timer
                        // instead.
                        if( tt < 1) if( !p.hasPermission("cvote.create.notimed.timer")) { p.sendMessage(Core.prefix + "§7Wrong timeout time!"); return false; }
                        if( tt > 0 && (tt <= Core.minTimeout || tt >= Core.maxTimeout)) { p.sendMessage(Core.prefix + "§7Timeout time must be greater than §e" + Core.minTimeout + " §7and lower than §e" + Core.maxTimeout + "§7!"); return false; }
                         
                        int rt;
                        try { rt = Integer.parseInt(args[4]); } catch( NumberFormatException e) { p.sendMessage(Core.prefix + "§7Wrong repeat time!"); return false; }
                        // Repeat must be positive and at least the timeout: with timeout 30, a
                        // repeat of 20 is refused and 30 is allowed if it lies within the bounds.
                        if( rt < 1) { p.sendMessage( Core.prefix + "§7Wrong repeat time!"); return false; }
                        if( !p.hasPermission("cvote.create.timed.timer")) { p.sendMessage(Core.prefix + Core.noPerm); return false; }
                        if( rt < tt) { p.sendMessage(Core.prefix + "§7Repeat time can't be lower than timeout time!"); return false; }
                        // Exclusive bounds again, as for the timeout.
                        if( rt <= Core.minRepeat || rt >= Core.maxRepeat) { p.sendMessage(Core.prefix + "§7Repeat time must be greater than §e" + Core.minRepeat + " §7and lower than §e" + Core.maxRepeat + "§7!"); return false; }
                        
                        v = Voting.getByName( args[ 0]);
                        if( v != null) {
                            p.sendMessage(Core.prefix + "§7This voting already exists!");
                            return false;
                        }
                        
                        for (String s : Core.words) {
                            if(args[2].toLowerCase().contains(s.toLowerCase())) {
                                p.sendMessage( Core.prefix + "§7Your command contains disabled words!");
                                return false;
                            }
                        }
                        
                        // repeat and repeatRemain both start at rt and send() is not called here;
                        // the voting opens when Core's loop has counted repeatRemain down to zero
                        // and, if the voting is not active, calls send().
                        v = new Voting(args[0], args[2], p.getName(), need, tt, tt, rt, rt, 0);
                        p.sendMessage(Core.prefix + "§7Voting §e" + args[0] + " §7was successfully created!");
                        break;
                    }
            }
            // Every completed action returns true, so Bukkit shows no usage text.
            return true;
        }
    }
}
